/*
 * Fragment helpers for a short toast and DAO access.
 */
package unnamed

import android.widget.Toast
import androidx.fragment.app.Fragment
import com.cyrivia.applock.database.dao.AppDao
import com.cyrivia.applock.database.db.AppDatabase

/**
 * Throws when the fragment is detached (requireContext).
 */
fun Fragment.showNotice(msg: String) {
    Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
}

/**
 * Looked up again on every access.
 */
val Fragment.appDao: AppDao
    get() = AppDatabase.getInstance(requireContext()).appDao()
