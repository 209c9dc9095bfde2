package app.model

import java.io.File

/**
 * One explorer tab. file is the folder it shows (null for none), isRoot marks a storage root or
 * the home tab, and name is the label shown on the tab.
 */
class FileCategoryItem(val id: Int, val file: File?, val isRoot: Boolean, var name: String)
