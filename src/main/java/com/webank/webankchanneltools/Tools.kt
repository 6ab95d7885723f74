/*
 * Makes one renamed copy of an APK per channel, marks each copy by renaming or adding a file under
 * META-INF, and zips the results. run splits the source path into a directory and a file name.
 * parseChannels fills the shared channelList and channelDir fields from a config file. run then
 * recreates the output directory beside the APK and, for each channel, calls copyFile and then
 * changeChannel. Finally it hands the directory to ZipCompressor. channelDir is only set while it
 * is still null, so a value from an earlier run in the same process is kept.
 */
package com.webank.webankchanneltools

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.URI
import java.nio.file.FileSystem
import java.nio.file.FileSystems
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.PathMatcher
import java.nio.file.Paths
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes

object Tools {

    private const val CHANNEL_PREFIX = "/META-INF/"
    /**
     * A regex PathMatcher must match the whole path string, so only a file directly in /META-INF/
     * named mtchannel_ plus 1 to 5 letters or digits is found.
     */
    private const val CHANNEL_PATH_MATCHER = "regex:/META-INF/mtchannel_[0-9a-zA-Z]{1,5}"

    /**
     * Empty when the APK path contains no "/", so every output is then resolved against the
     * working directory.
     */
    private var sourcePath: String? = null // 来源apk路径，带最后面的"/"
    private var channelFileName: String = "channel_list.txt" // 默认channel_list.txt文件，可以动态指定
    private const val channelFlag = "channel_" //  ####子渠道标识####，用于区分子渠道
    private var channelList: ArrayList<String>? = null
    private var channelDir: String? = null // 子渠道apk存放的目录

    fun run(args: Array<String>) {
        if (args.size < 2) {
            println("❗❗️请输入正确的参数，预期参数2个，实际参数${args.size}个")
            return
        }
        val sourceApkPath = args[0] // 原包地址
        channelFileName = args[1] // 渠道配置文件名

        // For "/abc/de/cc.apk", lastIndexOf gives 7, so the cut is at 8: sourcePath is "/abc/de/"
        // and the name is "cc.apk".
        val lastIndex = sourceApkPath.lastIndexOf("/") + 1
        sourcePath = sourceApkPath.substring(0, lastIndex)
        val sourceApkName = sourceApkPath.substring(lastIndex, sourceApkPath.length)
        println("👉 源包路径：$sourcePath")
        println("👉 源包文件名：$sourceApkName")

        // 解析渠道配置文件内容（动态获取子渠道名、单包目录名称）
        parseChannels(if (File(channelFileName).isAbsolute) channelFileName else sourcePath + channelFileName)

        val apkSuffix = ".apk"
        // A missing or blank channelName line falls back to "Apks"; a non-blank value is used
        // untrimmed.
        if (channelDir == null || channelDir?.trim()?.isEmpty() == true) {
            channelDir = "Apks"
        }
        val channelPath: String = "$sourcePath$channelDir"
        val apkDir = File(channelPath)
        // 清空已有的apks目录
        if (apkDir.exists() && apkDir.isDirectory) {
            deleteDir(apkDir)
            println("✅ 清理旧渠道目录：$channelPath")
        }

        // 新建存放子渠道包目录
        apkDir.mkdir()
        println("✅ 创建渠道目录：$channelPath")

        // 生成子渠道包
        for (i in channelList!!.indices) {
            println("👀️ 生成渠道包:${channelList?.get(i)}，进度：${(i + 1)}/${channelList?.size}")
            // Drops the last four characters whatever the suffix is; "cc.apk" with channel
            // "huawei" gives "/abc/de/Apks/cc_huawei.apk".
            val newApkPath = "$sourcePath$channelDir/${sourceApkName.substring(0, sourceApkName.length - apkSuffix.length)}_${channelList?.get(i)}$apkSuffix"
            val f = File(newApkPath)
            if (f.exists()) {
                f.delete()
            }
            // copyFile rethrows on failure, which ends the whole run before this copy is marked.
            copyFile(sourceApkPath, newApkPath) // 拷贝一份包改名

            // 修改渠道标识
            changeChannel(newApkPath, channelFlag + channelList?.get(i))
        }

        // 压缩渠道包目录
        println("⌛ ️正在压缩...")
        // The archive sits beside the channel directory, e.g. "/abc/de/Apks-apks.zip".
        val zipFilePath = "$sourcePath${channelDir}-apks.zip"
        val zf = File(zipFilePath)
        if (zf.exists()) {
            zf.delete()
        }
        val zc = ZipCompressor(zipFilePath)
        // ZipCompressor starts with an empty base, so each entry is prefixed with the directory
        // name, e.g. "Apks/cc_huawei.apk".
        zc.compress(sourcePath + channelDir)
        println("✅ 渠道包【${channelDir}-apks.zip】生成完成")
    }

    // 删除文件或目录
    private fun deleteDir(dir: File): Boolean {
        // Deletes depth-first and stops at the first child that cannot be removed, returning false
        // and leaving the remaining entries in place.
        if (dir.isDirectory) {
            val children = dir.list()
            for (i in children.indices) {
                val success = deleteDir(File(dir, children[i]))
                if (!success) {
                    return false
                }
            }
        }
        return dir.delete() // 目录此时为空，可以删除
    }

    /**
     * 修改apk的META-INF子目录下的指定文件名
     * @param zipFilename
     * @param channel
     * @return 是否修改成功
     */
    private fun changeChannel(zipFilename: String, channel: String): Boolean {
        try {
            // Opens the copied APK in place as a zip file system; the rename or new entry is
            // written back into the archive when `use` closes it.
            createZipFileSystem(zipFilename, false).use({ zipfs ->
                val root = zipfs.getPath(CHANNEL_PREFIX)
                // Keeps the first matching entry and ends the walk there, so any later matches are
                // left unchanged.
                val visitor = object : SimpleFileVisitor<Path>() {
                    // 渠道号文件匹配规则
                    private val matcher: PathMatcher = FileSystems.getDefault().getPathMatcher(CHANNEL_PATH_MATCHER)
                    var channelFile: Path?=null

                    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                        if (matcher.matches(file)) {
                            channelFile = file
                            return FileVisitResult.TERMINATE
                        }

                        return FileVisitResult.CONTINUE
                    }
                }

                // If the archive has no META-INF directory, the walk fails with an IOException,
                // which is caught below.
                Files.walkFileTree(root, visitor)

                val existChannel = visitor.channelFile
                val newChannel = zipfs.getPath("$CHANNEL_PREFIX$channel")

                // A rename keeps the existing entry's content under the new name; otherwise an
                // empty entry named after the channel is added.
                if (existChannel != null) {
                    // 原渠道号文件重命名
                    Files.move(existChannel, newChannel, StandardCopyOption.ATOMIC_MOVE)
                } else {
                    // 不存在渠道号文件，则新建
                    Files.createFile(newChannel)
                }
            })
        } catch (e: IOException) {
            println("❗❗️添加渠道号失败：$channel")
            e.printStackTrace()
            // run ignores this result, so a failed channel is only reported and the loop goes on.
            return false
        }

        return true
    }

    /*
     * open the zip file as a file system
     * @param zipFilename
     * @param create
     * @return
     * @throws java.io.IOException
     */
    private fun createZipFileSystem(zipFilename: String, create: Boolean) : FileSystem {
        val path = Paths.get(zipFilename)
        val uri = URI.create("jar:" + path.toUri())

        val env = HashMap<String, String>()
        // changeChannel passes false, so the archive must already exist.
        if (create) {
            env["create"] = "true"
        }
        return FileSystems.newFileSystem(uri, env)
    }

    /**
     *
     * Description:读取渠道配置文件
     *
     * @param filePath
     */
    private fun parseChannels(filePath: String) {
        println("⌛️ 正在解析渠道信息...")
        channelList = ArrayList()
        try {
            val encoding = "UTF-8"
            val file = File(filePath)
            // A missing file is only reported; channelList stays empty and run continues.
            if (file.isFile && file.exists()) { // 判断文件是否存在
                val read = InputStreamReader(
                    FileInputStream(file), encoding
                ) // 考虑到编码格式
                val bufferedReader = BufferedReader(read)
                var lineTxt: String? = null
                read.use {
                    // Only the first "channelName=" line sets the directory, taking the text after
                    // the last "=": "channelName=a=b" gives "b". Every other non-empty line
                    // becomes a channel name verbatim, untrimmed.
                    while (bufferedReader.readLine().also { lineTxt = it } != null) {
                        // 读取动态配置渠道打包选项
                        if (lineTxt!!.startsWith("channelName=")) {
                            if (channelDir == null) {
                                val lastIndex = lineTxt!!.lastIndexOf("=") + 1
                                channelDir = lineTxt!!.substring(lastIndex, lineTxt!!.length)
                                println("👉️ 当前渠道目录配置：$channelDir")
                            } else {
                                println("❗❗️️重复配置❗❗️️，已有渠道目录配置：$channelDir")
                            }
                        } else { // 填充渠道配置
                            // Empty lines are skipped, but whitespace-only lines are kept as
                            // channel names.
                            if (lineTxt!!.length>0) {
                                channelList?.add(lineTxt!!)
                            }
                        }
                    }
                }
            } else {
                println("❗️❗找不到指定的文件：$filePath")
            }
        } catch (e: Exception) {
            // A read error stops the run, so no channel is silently left out.
            println("❗❗️读取文件内容出错")
            e.printStackTrace()
            throw e
        }
    }

    // 复制文件
    private fun copyFile(sourceFilePath: String, targetFilePath: String) {
        val sourceFile = File(sourceFilePath)
        val targetFile = File(targetFilePath)
        var inBuff: BufferedInputStream? = null
        var outBuff: BufferedOutputStream? = null
        try {
            inBuff = BufferedInputStream(FileInputStream(sourceFile))
            // An existing target would be truncated and overwritten, although run deletes it
            // first.
            outBuff = BufferedOutputStream(FileOutputStream(targetFile))
            // 缓冲数组
            val b = ByteArray(1024 * 5)
            var len = inBuff.read(b)
            while (len != -1) {
                outBuff.write(b, 0, len)
                len = inBuff.read(b)
            }
            // 刷新此缓冲的输出流
            outBuff.flush()
        } catch (e: Exception) {
            // A failed copy stops the run, so no broken package is stamped or zipped.
            println("❗️❗复制文件失败： $targetFilePath")
            e.printStackTrace()
            throw e
        } finally {
            // Both streams are closed whether or not the copy succeeded.
            inBuff?.close()
            outBuff?.close()
        }
    }
}

/**
 * Usage：
 * 参数 arg[0] 原包路径（包含包名），如： /abc/de/cc.apk
 * 参数 arg[1] 渠道配置文件（包路径和包名同级目录下，或者直接指定绝对路径），如：channel_list.txt
 */
fun main(args: Array<String>) {
    // Only the first two arguments are used: the APK path and the config file name.
    Tools.run(args)
}
