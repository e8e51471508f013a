/*
 * Binds a list of video items to checkable rows and keeps the running selection in a list that the
 * rows' checkboxes share. Each bind fills the name and description, adds a matching pre-selected
 * entry the first time that video uid is bound, then sets the checkbox from the shared selection.
 * Rows are matched to pre-selected entries and to the selection by video uid, not by equals. After
 * each checkbox change the new selection size goes to the caller's listener. The caller reads the
 * result from getSelectedCameras.
 */
package camera.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import databinding.CameraItemBinding;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import com.renvatro.android.smartpanicsNG.domain.video.VideoItem;

/**
 * Adapter for the Camera Selection RecyclerView.
 * Features:
 * - View holder pattern for recycling views
 * - Checkbox state management
 * - Pre-selected camera handling
 * - Selection count tracking
 */
public final class CameraSelectionAdapter extends RecyclerView.Adapter<CameraSelectionAdapter.CameraViewHolder> {
    /**
     * Rows in display order: position n of the RecyclerView shows element n.
     */
    private final List<VideoItem> cameraList;
    /**
     * Entries here are compared to rows only through getVideoUid.
     */
    private final List<VideoItem> preSelectedCamList;
    /**
     * Order follows the order of adds; getSelectedCameras returns this same list object.
     */
    private final List<VideoItem> selectedCameras;
    /** Video uids whose pre-selection has been applied, so a row bound again is not added twice. */
    private final Set<Integer> preSelectedUids;
    private final Context context;
    /**
     * Receives the selection size after each checkbox change made through a row's listener.
     */
    private final Function1<Integer, Unit> onCameraCheckedListener;

    public CameraSelectionAdapter(
            List<? extends VideoItem> cameraList,
            List<? extends VideoItem> preSelectedCamList,
            Context context,
            Function1<? super Integer, Unit> onCameraCheckedListener
    ) {
        Intrinsics.checkNotNullParameter(cameraList, "cameraList");
        Intrinsics.checkNotNullParameter(preSelectedCamList, "preSelectedCamList");
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(onCameraCheckedListener, "onCameraCheckedListener");

        // Only the reference is cast and stored, so the adapter shows the caller's own list
        // objects.
        this.cameraList = (List<VideoItem>) cameraList;
        this.preSelectedCamList = (List<VideoItem>) preSelectedCamList;
        this.context = context;
        this.onCameraCheckedListener = (Function1<Integer, Unit>) onCameraCheckedListener;
        // Starts empty. Rows add to it when they are first bound with a pre-selected match, and
        // checkbox changes add to or remove from it.
        this.selectedCameras = new ArrayList<>();
        this.preSelectedUids = new HashSet<>();
    }

    @Override
    public CameraViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");

        CameraItemBinding binding = CameraItemBinding.inflate(
                LayoutInflater.from(parent.getContext()),
                parent,
                false
        );

        return new CameraViewHolder(binding);
    }

    @Override
    public int getItemCount() {
        return cameraList.size();
    }

    @Override
    public void onBindViewHolder(CameraViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");

        final var item = cameraList.get(position);

        // Set text data
        holder.getNameView().setText(item.getName());
        holder.getDescriptionView().setText(item.getDescription());

        // Pre-select if exists
        final var preSelectedCam = preSelectedCamList.stream()
                .filter(preSelectedItem -> preSelectedItem.getVideoUid() == item.getVideoUid())
                .findFirst()
                .orElse(null);

        // The listener of the item this holder showed before must not hear this bind's change.
        holder.getCheckBox().setOnCheckedChangeListener(null);
        // Set.add returns false once the uid is recorded, so the entry is added once. For example,
        // uid 7 bound, unchecked by the user, scrolled off and bound again stays unchecked.
        if (preSelectedCam != null && preSelectedUids.add(item.getVideoUid())) {
            // The pre-selected entry is added, not the row item, on the row's first bind only.
            selectedCameras.add(preSelectedCam);
        }
        // The checked state is read from the selection, not kept in the holder, so a recycled
        // holder shows the state of its new item.
        holder.getCheckBox().setChecked(selectedCameras.stream()
                .anyMatch(videoItem -> videoItem.getVideoUid() == item.getVideoUid()));

        // Handle checkbox changes
        holder.getCheckBox().setOnCheckedChangeListener((checkBox, isChecked) -> {
            // The selected entry may be the pre-selected object rather than the row item, so it is
            // found by uid.
            final var existing = selectedCameras.stream()
                    .filter(videoItem -> videoItem.getVideoUid() == item.getVideoUid())
                    .findFirst()
                    .orElse(null);

            // Both conditions keep the list from gaining a second entry for the same uid and from
            // removing an absent one.
            if (isChecked && existing == null) {
                selectedCameras.add(item);
            } else if (!isChecked && existing != null) {
                // Removes by equals on the found entry, which also works when that entry came from
                // the pre-selected list.
                selectedCameras.removeIf(videoItem -> videoItem.equals(existing));
            }

            // Called even when neither branch changed the list.
            onCameraCheckedListener.invoke(selectedCameras.size());
        });
    }

    /**
     * Returns the live list, so later checkbox changes show up in a list the caller already holds.
     */
    public final List<VideoItem> getSelectedCameras() {
        return this.selectedCameras;
    }

    /**
     * ViewHolder de celda de cámara.
     */
    public final class CameraViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final TextView descriptionView;
        private final CheckBox checkBox;

        public CameraViewHolder(CameraItemBinding itemBinding) {
            // super must be the first call, so the null check on the binding comes after it.
            super(itemBinding.getRoot());
            Intrinsics.checkNotNullParameter(itemBinding, "itemBinding");

            TextView nameText = itemBinding.tvTitle;
            Intrinsics.checkNotNullExpressionValue(nameText, "itemBinding.tvTitle");
            this.nameView = nameText;

            TextView descriptionText = itemBinding.tvSubtitle;
            Intrinsics.checkNotNullExpressionValue(descriptionText, "itemBinding.tvSubtitle");
            this.descriptionView = descriptionText;

            CheckBox checkBoxView = itemBinding.checkBox;
            Intrinsics.checkNotNullExpressionValue(checkBoxView, "itemBinding.checkBox");
            this.checkBox = checkBoxView;
        }

        public final TextView getNameView() {
            return this.nameView;
        }

        public final TextView getDescriptionView() {
            return this.descriptionView;
        }

        public final CheckBox getCheckBox() {
            return this.checkBox;
        }
    }
}
