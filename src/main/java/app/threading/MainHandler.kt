/*
 * Builds Handlers on a Looper, optionally asynchronous so their messages are not held back by
 * synchronous barriers. On Android P and later it calls Handler.createAsync by reflection; earlier
 * it tries a hidden three-argument constructor and falls back to a plain Handler. mainDispatcher
 * wraps such a handler on the main looper, and any exception while building it leaves the field
 * null.
 */
package app.threading

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainHandler {

  @Volatile
  private var choreographer: Choreographer? = null

  @JvmField
  val mainDispatcher: MainDispatcher? =
          runCatching { HandlerDispatcher(createMainHandler(Looper.getMainLooper(), true)) }.getOrNull()

  @JvmStatic
  fun createMainHandler(looper: Looper, async: Boolean): Handler {
    return if (async) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val createAsync = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
        // The receiver is null because createAsync is a static method.
        createAsync.invoke(null, looper) as Handler
      } else {
        try {
          val constructor = Handler::class.java.getDeclaredConstructor(
                  Looper::class.java,
                  Handler.Callback::class.java,
                  Boolean::class.javaPrimitiveType
          )
          // Arguments are the looper, no callback, and the async flag set to true.
          constructor.newInstance(looper, null, true)
        } catch (e: NoSuchMethodException) {
          // Hidden constructor absent. Fall back to non-async Handler.
          Handler(looper)
        }
      }
    } else {
      Handler(looper)
    }
  }
}
