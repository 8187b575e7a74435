/*
 * Lists the stored maps in a dialog and routes the user's choice to a callbacks owner.
 * onCreateView loads maps from HDBController into a private adapter and prepares a NewMapDialog
 * that shares the same callbacks. Tapping a row opens that map through the callbacks and closes
 * the dialog, while the new-map button closes this dialog and shows the prepared one. Each row's
 * delete button removes the entry from the list and reports its id to the callbacks.
 */
package heatmap;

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

public class MapsListDialog extends DialogFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private Button newMapButton;
    private DialogsCallbacks callbacks;
    private Context context;
    private NewMapDialog newMapDialog;

    private ListView list;
    private HDBController dbController;
    private MapListAdapter adapter;

    private final static String LOG_TAG = "MapsMenuDialog";

    /**
     * Context and callbacks are set here; a Fragment owner is also kept as the target fragment, so
     * a dialog rebuilt by the system gets both back in onCreateView.
     */
    public static MapsListDialog newInstance(Context c, DialogsCallbacks owner) {
        MapsListDialog p = new MapsListDialog();
        p.context = c;
        p.callbacks = owner;
        if (owner instanceof Fragment) p.setTargetFragment((Fragment) owner, 0);
        return p;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When newInstance got an owner that is not a Fragment, no target fragment exists, so
        // after a rebuild callbacks stays null.
        if (context == null) context = getActivity();
        if (callbacks == null) callbacks = (DialogsCallbacks) getTargetFragment();
        getDialog().setTitle(getResources().getString(R.string.dialogs_maps_list));

        newMapDialog = NewMapDialog.newInstance(context, callbacks);

        View view = inflater.inflate(R.layout.dialog_maps, container, false);
        newMapButton = (Button) view.findViewById(R.id.newMapButton);
        newMapButton.setOnClickListener(newMapOnclick);

        dbController = new HDBController(context);
        adapter = new MapListAdapter(context);

        List<HMap> maps = dbController.getMaps();
        // A null result leaves the list empty.
        if (maps != null) {
            adapter.items.addAll(maps);
        }

        list = (ListView) view.findViewById(R.id.listView);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter returns the HMap at the tapped position; getItemId is just the position, so
        // id here carries no database meaning.
        callbacks.dialogOpenMap(adapter.getItem(position));
        this.dismiss();
    }

    private View.OnClickListener newMapOnclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This dialog is dismissed before the new-map dialog is shown, so only one is on
            // screen.
            MapsListDialog.this.dismiss();
            newMapDialog.show(getFragmentManager(), "newMapDialog");
        }
    };

    /**
     * Holds the loaded maps in items, filled once in onCreateView; deletions change only this list
     * and leave storage to the callbacks.
     */
    private class MapListAdapter extends BaseAdapter {
        private ArrayList<HMap> items = new ArrayList<>();
        private Context context;

        public MapListAdapter(Context c) {
            this.context = c;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public HMap getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.map_list_menu_item, parent, false);

            TextView map_name = (TextView) rowView.findViewById(R.id.map_list_map_name);
            ImageButton delete_btn = (ImageButton) rowView.findViewById(R.id.map_list_delete_btn);

            map_name.setText(items.get(position).name);
            // position is captured when the row is bound; notifyDataSetChanged rebinds rows, so
            // later clicks use refreshed positions.
            delete_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id is read before the entry is removed, since remove(position) shifts
                    // the next map into that slot.
                    int removed_item_id = MapListAdapter.this.items.get(position).id;
                    MapListAdapter.this.items.remove(position);
                    MapListAdapter.this.notifyDataSetChanged();
                    callbacks.dialogDeleteMap(removed_item_id);
                }
            });

            return rowView;
        }
    }
}
