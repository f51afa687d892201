/*
 * Subclasses the AndroidX FileProvider without overriding any of its behavior.
 */
package plus.comanda

import androidx.core.content.FileProvider

class FotoFileProvider : FileProvider()
