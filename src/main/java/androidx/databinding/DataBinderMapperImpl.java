/*
 * Resolves a layout id to its binding whenever DataBindingUtil inflates or binds a layout, as
 * BaseActivity's setContentView does. Only activity_time_timer gets one, built over the given root
 * view. Multi-root view arrays, tag lookups and BR ids get null or 0.
 */
package androidx.databinding;

import android.view.View;

import com.meldatro.apps.timetimer.R;

import databinding.ActivityTimeTimerBinding;

/**
 * The mapper that DataBindingUtil loads by this name, written by hand as the data binding
 * compiler would generate it: the app's one bound layout to its binding.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        return layoutId == R.layout.activity_time_timer ? new ActivityTimeTimerBinding(component, view) : null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        return null;
    }
}
