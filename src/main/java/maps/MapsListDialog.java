/*
 * Dialog listing every map in the database, read fresh from DBController each time its view is
 * built. Tapping a row opens that map through the callbacks and closes the dialog. A row's delete
 * button removes the row and passes its id to dialogDeleteMap. The new-map button swaps this
 * dialog for NewMapDialog, which shares the same callbacks.
 */
package maps;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.solsaren.dosimeter.R;

import java.util.ArrayList;
import java.util.List;

public class MapsListDialog extends DialogFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String LOG_TAG = "MapsMenuDialog";

    private NewMapDialog newMapDialog;
    private Context context;
    private DialogsCallbacks callbacks;

    private Button newMapButton;
    private ListView list;
    private DBController dbController;
    private MapListAdapter adapter;

    /**
     * Context and callbacks are set through this factory; a Fragment owner is also kept as the
     * target fragment, so a dialog rebuilt by the system gets both back in onCreateView.
     */
    public static MapsListDialog newInstance(Context context, DialogsCallbacks callbacks) {
        MapsListDialog dialog = new MapsListDialog();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Dialog_Alert);
        dialog.context = context;
        dialog.callbacks = callbacks;
        if (callbacks instanceof Fragment) dialog.setTargetFragment((Fragment) callbacks, 0);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (context == null) context = getActivity();
        if (callbacks == null) callbacks = (DialogsCallbacks) getTargetFragment();
        getDialog().setTitle(getResources().getString(R.string.dialogs_maps_list));
        // Made here rather than in newInstance so it gets the callbacks restored just above.
        newMapDialog = NewMapDialog.newInstance(context, callbacks);


        View v = inflater.inflate(R.layout.dialog_maps, container, false);

        newMapButton = (Button)v.findViewById(R.id.newMapButton);
        newMapButton.setOnClickListener(newMapOnclick);

        dbController = new DBController(context);

        adapter = new MapListAdapter(context);
        List<MMap> maps = dbController.getMaps();

        if(maps!=null){
            // A null list leaves the dialog empty but usable for creating a map.
            adapter.items.addAll(maps);
        }

        list = (ListView)v.findViewById(R.id.listView);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
    }

    private View.OnClickListener newMapOnclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes the list first so only the new-map dialog is showing.
            MapsListDialog.this.dismiss();
            newMapDialog.show(getFragmentManager(), "newMapDialog");
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The row position is also the item index, matching getItemId.
        callbacks.dialogOpenMap(adapter.getItem(position));
        MapsListDialog.this.dismiss();

    }


    /**
     * Holds the maps shown. Each getView call inflates a new row rather than reusing convertView.
     */
    private class MapListAdapter extends BaseAdapter {

        private ArrayList<MMap> items = new ArrayList<MMap>();
        private Context context;

        public MapListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public MMap getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView = inflater.inflate(R.layout.map_list_menu_item, parent, false);
            TextView map_name = (TextView)rowView.findViewById(R.id.map_list_map_name);
            ImageButton delete_btn = (ImageButton) rowView.findViewById(R.id.map_list_delete_btn);

            map_name.setText(items.get(position).name);
            delete_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id is read before removal because the position then refers to the next
                    // item. The list refreshes before the database call so the row disappears at
                    // once, and the dialog stays open.
                    int removed_item_id = items.get(position).id;
                    items.remove(position);
                    notifyDataSetChanged();
                    callbacks.dialogDeleteMap(removed_item_id);
                }
            });

            return rowView;
        }
    }
}
