package div.parsing

import com.yandex.div.json.ParsingException
import com.yandex.div.json.expressions.ExpressionResolver

/**
 * Accepts a null resolver; nothing is logged, rethrown or kept.
 */
object ParsingErrors {

    /**
     * Handler for errors encountered when resolving Div; the error is ignored.
     */
    @JvmStatic
    fun reportError(resolver: ExpressionResolver?, e: ParsingException) {
    }
}
