/*
 * Sorts map entries by value, largest first; equal values compare as 0.
 */
package com.dorlatia.app.ui

object PlayerViewModelStatsComparator : Comparator<Map.Entry<String, Int>> {
    override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>): Int = b.value.compareTo(a.value)
}
