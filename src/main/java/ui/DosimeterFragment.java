/*
 * Shows two swipeable pages, a measuring page and a search page, in a ViewPager and keeps a row of
 * dots in step with the page on screen. onCreateView inflates the layout, sizes the dots to
 * PAGES_COUNT and attaches a FragmentPagerAdapter built on the child fragment manager. It also
 * registers a listener whose onPageSelected moves the selected dot. The adapter creates each page
 * fragment on demand and remembers it by position.
 */
package ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solsaren.dosimeter.R;

import custom_views.DotsPageIndicator;

public class DosimeterFragment extends Fragment{

    private final static String LOG_TAG = "DosimeterFragment";
    public final static String TAG = "dosimeterFragment";

    /**
     * Drives the adapter's page count, the number of dots and the offscreen limit, so all three
     * stay in agreement.
     */
    private final int PAGES_COUNT = 2;

    private ViewPager viewPager;
    private DotsPageIndicator dotsPageIndicator;
    private PagerAdapter pagerAdapter;

    public DosimeterFragment(){
    }


    public static DosimeterFragment newInstance() {
        DosimeterFragment fragment = new DosimeterFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance is kept across configuration changes instead of being recreated;
        // onCreateView still runs again and rebuilds the views.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dosimeter_fragment, container, false);

        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);

        dotsPageIndicator = (DotsPageIndicator) rootView.findViewById(R.id.dotsindicator);
        dotsPageIndicator.setPagesCount(PAGES_COUNT);
        dotsPageIndicator.selectDot(0);

        pagerAdapter = new PagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // With two pages the limit is 1, so the page not on screen is kept alive rather than
        // destroyed when the user swipes away.
        viewPager.setOffscreenPageLimit(PAGES_COUNT - 1);
        viewPager.addOnPageChangeListener(onPageChangeListener);

        return rootView;
    }


    // Fragment managing for the "measure" and "search" pages

    private class PagerAdapter extends FragmentPagerAdapter{
        private Fragment[] references;

        public PagerAdapter(FragmentManager fm) {
            super(fm);
            references = new Fragment[PAGES_COUNT];
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch(position){
                case 0:
                    fragment = MeasureFragment.newInstance();
                    references[position] = fragment;
                    break;

                case 1:
                    fragment = SearchFragment.newInstance();
                    references[position] = fragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return PAGES_COUNT;
        }


        /**
         * Returns null for a position whose page getItem has not yet created; a position outside
         * 0..PAGES_COUNT-1 throws ArrayIndexOutOfBoundsException.
         */
        public Fragment getFragmentReferenceAt(int position){
            return references[position];
        }
    }

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        private int lastPosition = 0;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            dotsPageIndicator.selectDot(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
}
