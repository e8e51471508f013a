/*
 * Shows the cameras passed in as JSON and lets the user tick the ones to use, then reports the
 * choice to the host activity. The factory puts the camera list JSON, the pre-selected list JSON
 * and a new-group flag into the arguments. onCreate parses the lists with Gson. onViewCreated sets
 * the button labels, builds the adapter over both lists and wires the buttons. The host must
 * implement CameraSelectionListener, since onAttach casts it. Done passes the adapter's live
 * selection only when it is not empty, cancel calls onCancel, and back goes through the activity's
 * back handling.
 */
package camera.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.view.ViewExtensionsKt;

import com.google.gson.Gson;

import com.renvatro.android.AlertaDelta2.R;

import databinding.CameraSelectionBinding;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import com.renvatro.android.smartpanicsNG.domain.video.VideoItem;

import ze.CameraSelectionListener;

/**
 * Fragment for selecting camera views using RecyclerView.
 */
public final class CameraSelectionFragment extends Fragment {
    /**
     * Stays empty when there are no arguments or the pre-selected JSON is empty.
     */
    private List<? extends VideoItem> preSelectedCameras = CollectionsKt.emptyList();
    /**
     * Filled in onCreate, before onViewCreated hands it to the adapter.
     */
    private List<? extends VideoItem> cameraList = CollectionsKt.emptyList();
    /**
     * Set in onAttach; the click listeners call it without a null check.
     */
    private CameraSelectionListener callback;
    /**
     * Set in onCreateView; updateActionButtons and setupRecyclerView use it without a null check.
     */
    private CameraSelectionBinding binding;
    /**
     * Stays null if there was no context when the list was set up, and done then sends nothing.
     */
    private CameraSelectionAdapter cameraAdapter;
    /**
     * True unless the arguments say otherwise. When true, back is shown and done reads finish.
     */
    private boolean isNewGroup = true;
    public static final CameraSelectionFragment.CameraSelectionFactory FACTORY = new CameraSelectionFactory();
    public Map<Integer, View> viewCache;

    public CameraSelectionFragment() {
        this.viewCache = (new LinkedHashMap()) ;
    }

    @Override
    public void onAttach(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        super.onAttach(context);
        // The host activity must implement CameraSelectionListener, or this cast throws
        // ClassCastException.
        CameraSelectionListener cameraSelection = (CameraSelectionListener) context;
        this.callback = cameraSelection;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the fragment was not made through the factory, and then the defaults above
        // stay.
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            this.isNewGroup = arguments.getBoolean("is_new_group");
            // A missing key gives the empty string, which parseVideoList turns into an empty list.
            String value = arguments.getString("com.renvatro.android.AlertaDelta2.videolist", "");
            Intrinsics.checkNotNullExpressionValue(value, "it.getString(Video.KEY_LIST) ?: \"\"");
            String camList = value;
            this.cameraList = this.parseVideoList(camList);
            value = arguments.getString("pre_selected_cams", "");
            Intrinsics.checkNotNullExpressionValue(value, "it.getString(PRE_SELECTED_CAMS) ?: \"\"");
            String preSelectedCamJson = value;
            this.preSelectedCameras = this.parseVideoList(preSelectedCamJson);
        }

    }

    /**
     * An empty string gives an empty list without calling Gson. Any other text is parsed as a JSON
     * array through CameraListType, and malformed JSON makes Gson throw.
     */
    private List<VideoItem> parseVideoList(String json) {
        return (List)(json.length() == 0 ? (Object)CollectionsKt.emptyList() : (new Gson()).fromJson(json, (new CameraListType()).getType()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        CameraSelectionBinding binding = CameraSelectionBinding.inflate(inflater, container, false);
        Intrinsics.checkNotNullExpressionValue(binding, "inflate(inflater, container, false)");
        this.binding = binding;
        RelativeLayout root = binding.getRoot();
        Intrinsics.checkNotNullExpressionValue(root, "binding.root");
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // All three steps read the binding set in onCreateView, so they must run after it.
        this.updateActionButtons();
        this.setupRecyclerView();
        this.setupClickListeners();
    }

    private void updateActionButtons() {
        TextView doneButton;
        Resources resources;
        int textRes;
        AppCompatButton backButton;
        // Editing an existing group hides back and labels done accept instead of finish.
        if (this.isNewGroup) {
            backButton = this.binding.btnBack;
            Intrinsics.checkNotNullExpressionValue(backButton, "binding.btnBack");
            ViewExtensionsKt.show(backButton);
            doneButton = this.binding.btnDone;
            resources = this.getResources();
            textRes = R.string.finish;
            doneButton.setText(resources.getString(textRes));
        } else {
            backButton = this.binding.btnBack;
            Intrinsics.checkNotNullExpressionValue(backButton, "binding.btnBack");
            ViewExtensionsKt.hide(backButton);
            doneButton = this.binding.btnDone;
            resources = this.getResources();
            textRes = R.string.accept;
            doneButton.setText(resources.getString(textRes));
        }

    }

    private void setupRecyclerView() {
        Context context = this.getContext();
        // Without a context no adapter is built, and the recycler view is given whatever
        // cameraAdapter already holds.
        if (context != null) {
            // Enables the done button only while at least one camera is selected
            final class SelectionCountListener extends Lambda<Unit> implements Function1<Integer, Unit> {
                SelectionCountListener() {
                    super(1);
                }

                /**
                 * For example, 0 selected disables the button and 2 enables it. It runs only on
                 * checkbox changes, so before the first change the button keeps its earlier state.
                 */
                public final void invoke(int selectedCount) {
                    CameraSelectionFragment.this.binding.btnDone.setEnabled(selectedCount > 0);
                }

                @Override
                public Unit invoke(Integer selectedCount) {
                    this.invoke(selectedCount.intValue());
                    return Unit.INSTANCE;
                }
            }
            this.cameraAdapter = new CameraSelectionAdapter(this.cameraList, this.preSelectedCameras, context, new SelectionCountListener());
        }

        // false means the items are not laid out in reverse.
        this.binding.recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext(), LinearLayoutManager.VERTICAL, false));
        // Setting a null adapter leaves the list empty.
        this.binding.recyclerView.setAdapter(this.cameraAdapter);
    }

    private void setupClickListeners() {
        CameraSelectionBinding viewBinding = this.binding;
        // binding is null only before onCreateView; the throw ends the call there.
        if (viewBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            viewBinding = null;
        }

        CameraSelectionBinding binding = viewBinding;
        viewBinding.btnCancel.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                CameraSelectionFragment.this.callback.onCancel();
            }
        });
        binding.btnBack.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Leaves through the activity's back handling rather than through the callback.
                CameraSelectionFragment.this.requireActivity().onBackPressed();
            }
        });
        binding.btnDone.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                List<VideoItem> selectedCameras;
                // The adapter is null when no context was available in setupRecyclerView.
                CameraSelectionAdapter adapter = CameraSelectionFragment.this.cameraAdapter;
                if (adapter != null) {
                    selectedCameras = adapter.getSelectedCameras();
                } else {
                    selectedCameras = null;
                }

                Collection<VideoItem> collection = selectedCameras;
                // An empty or missing selection sends nothing, so done with zero cameras ticked
                // does nothing.
                if (collection != null && !collection.isEmpty()) {
                    // Hands over the adapter's live list, not a copy.
                    CameraSelectionFragment.this.callback.onCamerasSelected(selectedCameras);
                }

            }
        });
    }

    public void clearViewCache() {
        this.viewCache.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearViewCache();
    }

    public static final class CameraSelectionFactory {
        private CameraSelectionFactory() {
        }

        /**
         * Both strings may be empty, which gives empty lists; the keys must match the ones
         * onCreate reads.
         */
        public final CameraSelectionFragment newInstance(String camList, String preSelectedCamList, boolean isNewGroup) {
            Intrinsics.checkNotNullParameter(camList, "camList");
            Intrinsics.checkNotNullParameter(preSelectedCamList, "preSelectedCamList");
            CameraSelectionFragment fragment = new CameraSelectionFragment();
            Bundle args = new Bundle();
            args.putString("com.renvatro.android.AlertaDelta2.videolist", camList);
            args.putString("pre_selected_cams", preSelectedCamList);
            args.putBoolean("is_new_group", isNewGroup);
            fragment.setArguments(args);
            return fragment;
        }
    }
}
