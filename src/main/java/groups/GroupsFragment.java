/*
 * Lists the group's members and refreshes them from the server. loadMembers queries GroupApiClient
 * with a filter on the reader configuration's group id. It shows a "name - phone" line per member
 * and stores the member count in GroupMember.nMembers. It runs on every resume and whenever the
 * child back stack empties, which happens when the ConfigureGroupFragment opened into flGroup by
 * the add button is popped.
 */
package groups;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.tgroup.ConfigureGroupFragment;

import java.util.ArrayList;
import java.util.Date;

import api.GroupApiClient;
import group.GroupMember;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The user's group: its members (the group's devices on the server) and the invitation of a new
 * member (ConfigureGroupFragment), which opens in this fragment's own back stack.
 */
public class GroupsFragment extends Fragment {

    private ArrayAdapter<String> membersAdapter;
    private TextView emptyText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_groups, container, false);
        // The adapter starts empty and lays out each row with spinner_item; loadMembers replaces
        // its whole contents.
        membersAdapter = new ArrayAdapter<>(requireContext(), R.layout.spinner_item, new ArrayList<>());
        ((ListView) view.findViewById(R.id.lvMembers)).setAdapter(membersAdapter);
        emptyText = view.findViewById(R.id.tvNoMembers);
        view.findViewById(R.id.btnAddMember).setOnClickListener(v ->
                getChildFragmentManager().beginTransaction().replace(R.id.flGroup, new ConfigureGroupFragment())
                        .addToBackStack(null).commit());
        // Pushing the add-member screen makes the count 1, which triggers no reload. Popping it
        // makes the count 0, and the list reloads to show any new member.
        getChildFragmentManager().addOnBackStackChangedListener(() -> {
            if (getChildFragmentManager().getBackStackEntryCount() == 0) {
                loadMembers();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadMembers();
    }

    private void loadMembers() {
        // With group id 7 the filter is [{"property":"GrupoId","value":7}]; the id goes in
        // unquoted, as a number.
        String filter = "[{\"property\":\"GrupoId\",\"value\":" + RenvaTroApplication.getReaderConfig().getGrupoId() + "}]";
        GroupApiClient.getService().getGroupInfo(filter, new Date().getTime()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // isAdded stops a reply that arrives after the fragment left its activity from
                // touching its views. A failed or bodiless reply leaves the previous list on
                // screen.
                if (!isAdded() || !response.isSuccessful() || response.body() == null) {
                    return;
                }
                JsonArray rows = response.body().getAsJsonArray("rows");
                // GroupMember.nMembers is shared static state, set here to the server's row count
                // before the list is refilled.
                GroupMember.nMembers = rows.size();
                membersAdapter.clear();
                for (int i = 0; i < rows.size(); i++) {
                    JsonObject member = rows.get(i).getAsJsonObject();
                    // A row {"tel_cnombre":"Home","Telefono":"555"} shows "Home - 555". A missing
                    // or null field leaves its side empty, as in " - 555".
                    membersAdapter.add(text(member, "tel_cnombre") + " - " + text(member, "Telefono"));
                }
                emptyText.setVisibility(rows.size() == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable throwable) {
                if (isAdded()) {
                    // On failure the list keeps its old rows and the empty-list text is shown over
                    // them.
                    emptyText.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private static String text(JsonObject row, String key) {
        // Gives "" when the key is absent or JSON null. Otherwise getAsString returns the value as
        // text, numbers included.
        return row.has(key) && !row.get(key).isJsonNull() ? row.get(key).getAsString() : "";
    }
}
