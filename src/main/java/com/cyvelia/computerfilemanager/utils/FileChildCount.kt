/*
 * Counts a directory's direct entries, skipping names that start with a dot unless showHidden is
 * set; a null listing, from a non-directory or an I/O error, counts as zero.
 */
package com.cyvelia.computerfilemanager.utils

import kotlinx.coroutines.Job
import kotlinx.coroutines.yield
import java.io.File

suspend fun getDirectChildrenCount(dir: File, showHidden: Boolean, job: Job?): Int {
	val children = dir.listFiles() ?: return 0
	val result = mutableListOf<File>()
	for (file in children) {
		// Suspend briefly once the job is no longer active
		if (job != null && !job.isActive) {
			yield()
		}
		val show = showHidden || !file.name.startsWith('.')
		if (show) {
			result += file
		}
	}
	return result.size
}
