/*
 * A plain loading screen inflated from frag_loading. Its onBackPressed does nothing, so back
 * presses routed through that hook are ignored while it is shown.
 */
package app.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.valsanex.app.R

class LoadingFragment : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.frag_loading, container, false)
    }

    override fun onBackPressed() {
        //do nothing
    }

    override fun onResume() {
        super.onResume()
    }
}
