package deen.app.mrschak.myhalalscanner.addEditProduct

import android.view.View
import deen.app.mrschak.myhalalscanner.BaseActivity
import deen.app.mrschak.myhalalscanner.classes.CoroutinesAsyncTask

class AddProductActivity : BaseActivity(), View.OnClickListener {
    companion object {
        private class GetProduct() : CoroutinesAsyncTask<String, String, String>() {
            // Rethrows the given throwable unchanged, without wrapping it.
            private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
                // The cast to T is erased at runtime, so it never fails for any throwable.
                @Suppress("UNCHECKED_CAST")
                val throwable = thrown as T

                // This never returns; the RuntimeException return type lets a caller write throw
                // rethrow(e).
                throw throwable
            }
        }
    }
}
