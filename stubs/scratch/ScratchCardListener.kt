// Replacement for the scratch card library (not served by any registry): ScratchCardLayout's callbacks.
package scratch

import dev.skymansandy.scratchcardlayout.ui.ScratchCardLayout

interface ScratchCardListener {
    fun onScratchStarted()

    fun onScratchProgress(scratchCardLayout: ScratchCardLayout, i: Int)

    fun onScratchComplete()
}
