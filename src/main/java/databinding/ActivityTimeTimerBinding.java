/*
 * Gives the timer screen typed references to its views, each found once by id over the bound root.
 * It binds nothing itself: there are no variables or observed fields, so the screen sets every
 * view in its own code. A view id missing from the layout leaves that final field null.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.meldatro.apps.timetimer.R;

/**
 * The binding of activity_time_timer, written by hand as the data binding compiler would
 * generate it: the views by id, no variables.
 */
public class ActivityTimeTimerBinding extends ViewDataBinding {
    public final View backgroundView;
    public final ProgressBar progressBar;
    public final TextView timeTv;
    public final View controlLayout;
    public final Button fullScreenButton;
    public final Button rotateButton;
    public final Button timeVisibleButton;
    public final Button startPauseButton;

    public ActivityTimeTimerBinding(DataBindingComponent bindingComponent, View root) {
        // The 0 declares no observed fields, so no change listeners are registered and
        // onFieldChange has nothing to handle.
        super(bindingComponent, root, 0);
        backgroundView = root.findViewById(R.id.backgroundView);
        progressBar = root.findViewById(R.id.progressBar);
        timeTv = root.findViewById(R.id.timeTv);
        controlLayout = root.findViewById(R.id.controlLayout);
        fullScreenButton = root.findViewById(R.id.fullScreenButton);
        rotateButton = root.findViewById(R.id.rotateButton);
        timeVisibleButton = root.findViewById(R.id.timeVisibleButton);
        startPauseButton = root.findViewById(R.id.startPauseButton);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Every variable id is rejected with false, since the layout declares none.
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        // Nothing is ever pending, so executePendingBindings has no work to do.
        return false;
    }
}
