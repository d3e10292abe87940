/*
 * Lets each screen declare its layout and view model class once and have both wired up in
 * onCreate. binding is lateinit and is assigned only after configure returns, so configure must
 * not read it, while initialize and later callbacks may. viewModel is fetched from Koin on first
 * access, and the same instance is kept afterwards. mIsVisibility is the screen's own started
 * flag, and it is cleared before the platform's onStop runs.
 */
package base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModel
import org.koin.androidx.viewmodel.ext.android.viewModelForClass
import kotlin.reflect.KClass

/**
 * A screen bound to one layout and one Koin view model: onCreate runs configure, binds the
 * layout, then runs initialize.
 */
abstract class BaseActivity<B : ViewDataBinding, VM : ViewModel>(
    private val layoutId: Int,
    viewModelClass: KClass<VM>
) : AppCompatActivity() {
    lateinit var binding: B
        private set
    val viewModel: VM by lazy { viewModelForClass(viewModelClass).value }

    /** True while the screen is visible, between onStart and onStop. */
    var mIsVisibility = false
    var mIsBackPressed = false

    abstract fun configure(savedInstanceState: Bundle?)

    abstract fun initialize(savedInstanceState: Bundle?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configure(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, layoutId)
        binding.lifecycleOwner = this
        initialize(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        mIsVisibility = true
    }

    override fun onStop() {
        mIsVisibility = false
        super.onStop()
    }
}
