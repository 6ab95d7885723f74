/*
 * Runs main with too few arguments and with a channel list that does not exist, capturing what it
 * prints and checking what it leaves in the temporary folder.
 */
package com.webank.webankchanneltools

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.zip.ZipFile
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ToolsArgsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Swaps System.out for a UTF-8 buffer so main's printed messages can be searched; the finally
     * block restores the real stream even if main throws.
     */
    private fun output(args: Array<String>): String {
        val old = System.out
        val buf = ByteArrayOutputStream()
        System.setOut(PrintStream(buf, true, "UTF-8"))
        try {
            main(args)
        } finally {
            System.setOut(old)
        }
        return buf.toString("UTF-8")
    }

    @Test
    fun fewerThanTwoArgumentsCreatesNothing() {
        // With only the apk path given, main prints the argument-count message and must not create
        // any folder or zip.
        val out = output(arrayOf(File(tmp.root, "cc.apk").path))

        assertTrue(out.contains("预期参数2个，实际参数1个"), out)
        assertEquals(0, tmp.root.list()!!.size)
    }

    @Test
    fun aMissingChannelListGivesAnEmptyApksFolderAndZip() {
        // The missing list still yields an Apks folder and an empty Apks-apks.zip beside the apk.
        val out = output(arrayOf(File(tmp.root, "cc.apk").path, "none.txt"))

        assertTrue(out.contains("找不到指定的文件"), out)
        assertEquals(0, File(tmp.root, "Apks").list()!!.size)
        assertEquals(0, ZipFile(File(tmp.root, "Apks-apks.zip")).use { it.size() })
    }
}
