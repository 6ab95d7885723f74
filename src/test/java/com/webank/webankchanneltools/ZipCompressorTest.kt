/*
 * Checks that ZipCompressor archives a folder with every entry prefixed by the folder's own name,
 * and that compressing a path that does not exist throws.
 */
package com.webank.webankchanneltools

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.util.zip.ZipFile
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ZipCompressorTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun compressesAFolderUnderItsOwnName() {
        File(tmp.root, "d/sub").mkdirs()
        File(tmp.root, "d/a.txt").writeText("a")
        File(tmp.root, "d/sub/b.txt").writeText("b")
        val zip = File(tmp.root, "d.zip")

        // Given d, the entries become d/a.txt and d/sub/b.txt, and no separate directory entry
        // appears, since the list is not filtered.
        ZipCompressor(zip.path).compress(File(tmp.root, "d").path)

        assertEquals(listOf("d/a.txt", "d/sub/b.txt"), ZipFile(zip).use { z -> z.entries().toList().map { it.name }.sorted() })
    }

    @Test
    fun aMissingPathFails() {
        // Any RuntimeException, subclasses included, passes here.
        assertFailsWith<RuntimeException> { ZipCompressor(File(tmp.root, "x.zip").path).compress(File(tmp.root, "none").path) }
    }
}
