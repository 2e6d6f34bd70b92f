/*
 * Maps a config key to "1" when Config.visible holds for it, else "0".
 */
package org.welnenix.geoassist

internal object FeedSignatureFlag : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence = if (Config.visible(it)) "1" else "0"
}
