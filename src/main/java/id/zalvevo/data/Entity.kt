package id.zalvevo.data

/** Metadata artist/album/playlist. */
data class Entity(
    val id: String,
    val title: String,
    val subtitle: String = "",
    val artworkUrl: String? = null,
    val type: EntityType,
)
