/*
 * Provides an empty, open base type that media entries such as Album extend.
 */
package app.media

open class MediaItem {
}
