package ui;

import android.support.v7.app.AppCompatActivity;

/**
 * Common base of the app's screens: an appcompat activity, so each has the support action bar and
 * the support fragment manager.
 */
public class BaseActivity extends AppCompatActivity {
}
