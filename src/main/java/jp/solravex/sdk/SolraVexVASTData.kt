/*
 * Holds an ad's required audio URL, optional image and click URLs, and tracking URLs.
 */
package jp.solravex.sdk

internal data class SolraVexVASTData(
    val audioUrl: String,
    val imageUrl: String?,
    val clickThroughUrl: String?,
    val impressionUrls: List<String> = emptyList(),
    val trackingEvents: Map<String, List<String>> = emptyMap()
)
