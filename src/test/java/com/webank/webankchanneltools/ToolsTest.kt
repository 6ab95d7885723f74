/*
 * Builds small fake apks, writes a channel list beside them and runs main end to end. It then
 * checks that the Out folder holds one renamed apk per channel, each carrying a
 * META-INF/channel_<name> marker, and that Out-apks.zip holds that folder's apks. Entry names are
 * compared as sorted lists, so the order inside each zip does not matter.
 */
package com.webank.webankchanneltools

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.test.assertEquals

/**
 * Every list here names the folder Out: Tools keeps the first channelName= it reads for the whole
 * JVM, and surefire gives each test class a JVM of its own.
 */
class ToolsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    // 造一个假的apk：只含给定的条目
    private fun apk(dir: File, vararg entries: String): File {
        dir.mkdirs()
        val apk = File(dir, "cc.apk")
        ZipOutputStream(FileOutputStream(apk)).use { out ->
            for (name in entries) {
                out.putNextEntry(ZipEntry(name))
                out.write(name.toByteArray())
            }
        }
        return apk
    }

    /**
     * Lists only file entries, dropping names ending in "/", and sorts them so the asserts do not
     * depend on the order in which the tools wrote the zip.
     */
    private fun files(zip: File) = ZipFile(zip).use { z -> z.entries().toList().map { it.name }.filter { !it.endsWith("/") }.sorted() }

    @Test
    fun stampsOneApkPerChannelAndZipsTheFolder() {
        val apk = apk(tmp.root, "META-INF/MANIFEST.MF", "classes.dex")
        // The blank line between p1 and p2 must be skipped: exactly two apks are expected.
        File(tmp.root, "channel_list.txt").writeText("channelName=Out\np1\n\np2\n")
        File(tmp.root, "Out").mkdir()
        // A leftover file in Out must be gone afterwards, so the folder is emptied before
        // stamping.
        File(tmp.root, "Out/stale.apk").writeText("old")

        main(arrayOf(apk.path, "channel_list.txt"))

        assertEquals(listOf("cc_p1.apk", "cc_p2.apk"), File(tmp.root, "Out").list()!!.sorted())
        for (ch in listOf("p1", "p2")) {
            // Each copy keeps every original entry and gains exactly one marker entry named after
            // its channel.
            assertEquals(listOf("META-INF/MANIFEST.MF", "META-INF/channel_$ch", "classes.dex"), files(File(tmp.root, "Out/cc_$ch.apk")))
        }
        // Archive entries carry the folder name as a prefix, for example Out/cc_p1.apk rather than
        // cc_p1.apk.
        assertEquals(listOf("Out/cc_p1.apk", "Out/cc_p2.apk"), files(File(tmp.root, "Out-apks.zip")))
    }

    @Test
    fun renamesAnExistingMtchannelMarker() {
        // An apk already carrying an mtchannel_ marker must come out with only the new channel_
        // marker, not both.
        val apk = apk(tmp.root, "META-INF/mtchannel_ab1", "classes.dex")
        File(tmp.root, "channel_list.txt").writeText("channelName=Out\nx1\n")

        main(arrayOf(apk.path, "channel_list.txt"))

        assertEquals(listOf("META-INF/channel_x1", "classes.dex"), files(File(tmp.root, "Out/cc_x1.apk")))
    }

    @Test
    fun stampsAnApkInAFolderWithASpace() {
        // The space in the folder name checks that paths are passed through without being split or
        // mangled.
        val dir = File(tmp.root, "my apps")
        val apk = apk(dir, "META-INF/MANIFEST.MF")
        File(dir, "channel_list.txt").writeText("channelName=Out\np1\n")

        // The list is named relative to the apk's folder rather than the working directory, as its
        // resolution depends on.
        main(arrayOf(apk.path, "channel_list.txt"))

        assertEquals(listOf("META-INF/MANIFEST.MF", "META-INF/channel_p1"), files(File(dir, "Out/cc_p1.apk")))
        assertEquals(listOf("Out/cc_p1.apk"), files(File(dir, "Out-apks.zip")))
    }

    @Test
    fun readsAChannelListGivenAsAnAbsolutePath() {
        val apk = apk(File(tmp.root, "apk"), "META-INF/MANIFEST.MF")
        val list = File(tmp.root, "lists/ch.txt")
        list.parentFile.mkdirs()
        list.writeText("channelName=Out\np1\n")

        // An absolute list path is used as given, while the output still lands next to the apk in
        // apk/Out.
        main(arrayOf(apk.path, list.absolutePath))

        assertEquals(listOf("META-INF/MANIFEST.MF", "META-INF/channel_p1"), files(File(tmp.root, "apk/Out/cc_p1.apk")))
    }
}
