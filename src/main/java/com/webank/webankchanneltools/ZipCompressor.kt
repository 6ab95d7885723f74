package com.webank.webankchanneltools

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.CRC32
import java.util.zip.CheckedOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * ZIP文件压缩类,每个ZipCompressor对象压缩一个文件或文件夹
 */
class ZipCompressor {
    private val zipFile: File //压缩包文件
    private val bufferSize: Int = 8192 // 缓冲区大小

    /**
     * 构造函数
     *
     * @param pathName 压缩文件保存的路径
     */
    constructor(pathName: String) {
        zipFile = File(pathName)
    }

    /**
     * 执行压缩操作
     *
     * @param srcPathName 被压缩的文件/文件夹
     */
    fun compress(srcPathName: String) {
        val file = File(srcPathName)
        // Fails fast because the caller expects the channel directory to exist.
        if (!file.exists()) throw RuntimeException("${srcPathName}不存在！")
        try {
            val fileOutputStream = FileOutputStream(zipFile)
            // The CRC32 covers the whole zip byte stream but is never read; each entry's CRC is
            // computed by ZipOutputStream itself.
            val cos = CheckedOutputStream(fileOutputStream, CRC32())
            val out = ZipOutputStream(cos)
            // An empty base means the top entry path begins with the source directory's own name,
            // e.g. "Apks/cc_x1.apk".
            val basedir = "" // 这里要特殊指定
            // Closing the outer stream finishes the zip's central directory; without it the archive
            // is unreadable. The file itself is closed as well, also when an entry fails.
            fileOutputStream.use { out.use { compressByType(file, out, basedir) } }
        } catch (e: Exception) {
            e.printStackTrace()
            println("\u05b4❗❗执行压缩操作时发生异常：$e")
            throw RuntimeException(e)
        }
    }

    /**
     * 判断是目录还是文件，根据类型（文件/文件夹）执行不同的压缩操作
     *
     * @param file
     * @param out
     * @param basedir
     */
    private fun compressByType(file: File, out: ZipOutputStream, basedir: String) {
        // 判断是目录还是文件
        if (file.isDirectory) {
            println("📦 压缩目录：" + basedir + file.name)
            compressDirectory(file, out, basedir)
        } else {
            println("📦 压缩文件：" + basedir + file.name)
            compressFile(file, out, basedir)
        }
    }

    /**
     * 压缩一个目录
     *
     * @param dir
     * @param out
     * @param basedir
     */
    private fun compressDirectory(dir: File, out: ZipOutputStream, basedir: String) {
        if (!dir.exists()) return

        // listFiles returns null on an I/O error, and the !! turns that into an exception. An
        // empty directory adds no entry at all.
        val files = dir.listFiles()!!
        for (i in files.indices) {
            compressByType(files[i], out, basedir + dir.name + "/")
        }
    }

    /**
     * 压缩一个文件
     *
     * @param file
     * @param out
     * @param basedir
     */
    private fun compressFile(file: File, out: ZipOutputStream, basedir: String) {
        if (!file.exists()) {
            return
        }
        try {
            val bis = BufferedInputStream(FileInputStream(file))
            bis.use {
                // Entry names use "/" separators regardless of platform, as the zip format requires.
                val entry = ZipEntry(basedir + file.name)
                out.putNextEntry(entry)
                val data = ByteArray(bufferSize)
                var count = bis.read(data, 0, bufferSize)
                while (count != -1) {
                    out.write(data, 0, count)
                    count = bis.read(data, 0, bufferSize)
                }
                // No closeEntry is called; the next putNextEntry or close finishes the open entry.
            }
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }

}
