/*
 * Lets the user pick one of three layout modes for a camera group and reports it to the host
 * activity as a column count of 1, 2 or 3. The factory sets the new-group flag. onViewCreated
 * picks which buttons show from that flag, wires the clicks, then restores the mode the host gives
 * back through getViewType. The three mode buttons act as a radio group, kept by setColumnMode.
 * Accept sends the count with onViewTypeSelected and next sends it with onViewTypeConfirmed. The
 * host must implement ViewTypeListener, since onAttach casts it.
 */
package camera.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import java.util.LinkedHashMap;
import java.util.Map;

import app.view.ViewExtensionsKt;

import databinding.ColumnLayoutBinding;

import ze.ViewTypeListener;

import kotlin.jvm.internal.Intrinsics;

public final class ColumnLayoutFragment extends Fragment {
    /**
     * True unless the arguments say otherwise, and it decides which action buttons show.
     */
    private boolean isNewGroup = true;
    /**
     * Always 1, 2 or 3, set only by setColumnMode and sent by accept and next.
     */
    private int columnCount = 1;
    private ColumnLayoutBinding binding;
    /**
     * Set in onAttach; restoreColumnMode and the click listeners depend on it.
     */
    private ViewTypeListener callback;
    public static final ColumnLayoutFactory FACTORY = new ColumnLayoutFactory();
    public Map<Integer, View> viewCache;

    public ColumnLayoutFragment() {
        this.viewCache = (new LinkedHashMap()) ;
    }

    @Override
    public void onAttach(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        super.onAttach(context);
        // The host activity must implement ViewTypeListener, or this cast throws ClassCastException.
        ViewTypeListener viewType = (ViewTypeListener) context;
        this.callback = viewType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            // With arguments present a missing key reads as false; without arguments the default
            // true stays.
            this.isNewGroup = arguments.getBoolean("is_new_group");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        ColumnLayoutBinding binding = ColumnLayoutBinding.inflate(inflater, container, false);
        Intrinsics.checkNotNullExpressionValue(binding, "inflate(inflater, container, false)");
        this.binding = binding;
        View root = binding.getRoot();
        Intrinsics.checkNotNullExpressionValue(root, "binding.root");
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // Runs last because it needs the binding from onCreateView and the callback from onAttach,
        // and it overwrites the default count of 1 with the saved mode.
        this.updateButtonVisibility();
        this.setupClickListeners();
        this.restoreColumnMode();
    }

    private void updateButtonVisibility() {
        AppCompatButton btn;
        ColumnLayoutBinding viewBinding;
        // A new group shows back and next and hides accept; an existing group shows accept and
        // hides the other two.
        if (this.isNewGroup) {
            viewBinding = this.binding;
            // binding is null only before onCreateView; the throw ends the call there.
            if (viewBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                viewBinding = null;
            }

            btn = viewBinding.btnBack;
            Intrinsics.checkNotNullExpressionValue(btn, "binding.btnBack");
            ViewExtensionsKt.show(btn);
            viewBinding = this.binding;
            if (viewBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                viewBinding = null;
            }

            btn = viewBinding.btnNext;
            Intrinsics.checkNotNullExpressionValue(btn, "binding.btnNext");
            ViewExtensionsKt.show(btn);
            viewBinding = this.binding;
            if (viewBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                viewBinding = null;
            }

            btn = viewBinding.btnAccept;
            Intrinsics.checkNotNullExpressionValue(btn, "binding.btnAccept");
            ViewExtensionsKt.hide(btn);
        } else {
            viewBinding = this.binding;
            if (viewBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                viewBinding = null;
            }

            btn = viewBinding.btnAccept;
            Intrinsics.checkNotNullExpressionValue(btn, "binding.btnAccept");
            ViewExtensionsKt.show(btn);
            viewBinding = this.binding;
            if (viewBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                viewBinding = null;
            }

            btn = viewBinding.btnBack;
            Intrinsics.checkNotNullExpressionValue(btn, "binding.btnBack");
            ViewExtensionsKt.hide(btn);
            viewBinding = this.binding;
            if (viewBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                viewBinding = null;
            }

            btn = viewBinding.btnNext;
            Intrinsics.checkNotNullExpressionValue(btn, "binding.btnNext");
            ViewExtensionsKt.hide(btn);
        }

    }

    private void setupClickListeners() {
        ColumnLayoutBinding viewBinding = this.binding;
        if (viewBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            viewBinding = null;
        }

        ColumnLayoutBinding binding = viewBinding;
        viewBinding.btnEdit.setOnClickListener(new OnClickListener() {
            public final void onClick(View view) {
                // Renaming is left to the host through the callback.
                ColumnLayoutFragment.this.callback.onEditGroupName();
            }
        });
        binding.btnBack.setOnClickListener(new OnClickListener() {
            public final void onClick(View view) {
                // Leaves through the activity's back handling rather than through the callback.
                ColumnLayoutFragment.this.requireActivity().onBackPressed();
            }
        });
        binding.btnAccept.setOnClickListener(new OnClickListener() {
            public final void onClick(View view) {
                // Accept is visible only for an existing group.
                ColumnLayoutFragment.this.callback.onViewTypeSelected(ColumnLayoutFragment.this.columnCount);
            }
        });
        binding.btnNext.setOnClickListener(new OnClickListener() {
            public final void onClick(View view) {
                // Next is visible only for a new group.
                ColumnLayoutFragment.this.callback.onViewTypeConfirmed(ColumnLayoutFragment.this.columnCount);
            }
        });
        binding.btnSingleColumn.setOnClickListener(new OnClickListener() {
            public final void onClick(View view) {
                ColumnLayoutFragment.this.setColumnMode(ColumnLayoutFragment.ColumnMode.COLUMN);
            }
        });
        binding.btnFourColumns.setOnClickListener(new OnClickListener() {
            public final void onClick(View view) {
                ColumnLayoutFragment.this.setColumnMode(ColumnLayoutFragment.ColumnMode.COLUMN_FOUR);
            }
        });
        binding.btnSixColumns.setOnClickListener(new OnClickListener() {
            public final void onClick(View view) {
                ColumnLayoutFragment.this.setColumnMode(ColumnLayoutFragment.ColumnMode.COLUMN_SIX);
            }
        });
    }

    /**
     * Sets the count and leaves exactly one of the three buttons checked. For example, COLUMN_FOUR
     * sets count 2, checks only the four button, then breaks to the line that unchecks six.
     */
    private void setColumnMode(ColumnLayoutFragment.ColumnMode mode) {
        ColumnLayoutBinding viewBinding = this.binding;
        if (viewBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            viewBinding = null;
        }

        ColumnLayoutBinding binding = viewBinding;
        switch (mode) {
            case COLUMN:
                this.columnCount = 1;
                binding.btnSingleColumn.setChecked(true);
                binding.btnFourColumns.setChecked(false);
                break;
            case COLUMN_FOUR:
                this.columnCount = 2;
                binding.btnSingleColumn.setChecked(false);
                binding.btnFourColumns.setChecked(true);
                break;
            case COLUMN_SIX:
                this.columnCount = 3;
                binding.btnSingleColumn.setChecked(false);
                binding.btnFourColumns.setChecked(false);
                binding.btnSixColumns.setChecked(true);
                // Returns rather than breaks, so the shared uncheck of the six button below is
                // skipped.
                return;
            default:
                // Only three constants exist, so this branch does nothing for them.
                return;
        }

        // Reached only by COLUMN and COLUMN_FOUR, which don't touch the six button in their own
        // case.
        binding.btnSixColumns.setChecked(false);
    }

    /**
     * Turns the host's 1-based value into a mode, so it ends up equal to columnCount. For example,
     * 3 gives values()[2], COLUMN_SIX, and count 3. A value outside 1 to 3 throws
     * ArrayIndexOutOfBoundsException.
     */
    private void restoreColumnMode() {
        ViewTypeListener viewType = this.callback;
        // The callback is null only if onAttach has not run; the throw ends the call there.
        if (viewType == null) {
            Intrinsics.throwUninitializedPropertyAccessException("iViewType");
            viewType = null;
        }

        int savedIdx = viewType.getViewType();
        this.setColumnMode(ColumnLayoutFragment.ColumnMode.values()[savedIdx - 1]);
    }

    public void clearViewCache() {
        this.viewCache.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearViewCache();
    }

    public static final class ColumnLayoutFactory {
        private ColumnLayoutFactory() {
        }

        public final ColumnLayoutFragment newInstance(boolean isNewGroup) {
            ColumnLayoutFragment fragment = new ColumnLayoutFragment();
            Bundle args = new Bundle();
            // The key must match the one onCreate reads.
            args.putBoolean("is_new_group", isNewGroup);
            fragment.setArguments(args);
            return fragment;
        }
    }

    /**
     * Declaration order matters: ordinal plus one equals the column count, and restoreColumnMode
     * indexes values() by it.
     */
    public enum ColumnMode {
        COLUMN,
        COLUMN_FOUR,
        COLUMN_SIX,
    }
}
