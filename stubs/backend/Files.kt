// Stand-in for the app's backend server (not the real one): the files it serves, generated at start.
package standin

import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.random.Random

class FileEntry(val bytes: ByteArray, val type: String, val poster: ByteArray? = null)

object Files {
    private val map = HashMap<String, FileEntry>()

    fun generate(w: World) {
        w.users.values.forEach { avatar(it) }
        w.groups.values.forEach { map["files/group/${it.gid}.png"] = FileEntry(png(picture(it.gid, it.name, 96, 96)), "image/png") }
        w.teams.values.forEach { map["files/team/${it.id}.png"] = FileEntry(png(picture(it.id, it.hg, 96, 96)), "image/png") }
        w.users.values.filter { it.role == 3 }.forEach {
            map["files/cover/${it.uid}.jpg"] = FileEntry(jpeg(picture(it.uid, it.nickname, 480, 270)), "image/jpeg")
        }
        w.articles.values.forEach { map[it.img] = FileEntry(jpeg(picture(it.id, "N", 640, 360)), "image/jpeg") }
        w.conversations.values.flatten().filter { it.content_type == "voice" }.forEach {
            map[it.content] = FileEntry(amr(it.remark.toIntOrNull() ?: 1), "audio/amr")
        }
        map["files/image/sample.jpg"] = FileEntry(jpeg(picture("sample", "S", 640, 480)), "image/jpeg")
        // STAND-IN DATA: not a decodable video (the app's players are stand-ins); its poster is a generated JPEG.
        val video = ByteArray(4096) { (it % 251).toByte() }
        "STAND-IN VIDEO".toByteArray().copyInto(video)
        map["files/video/sample.mp4"] = FileEntry(video, "video/mp4", jpeg(picture("video", "V", 640, 360)))
        // STAND-IN DATA
        val readme = "Stand-in document for the app's file messages.\n".repeat(22)
        map["files/doc/readme.txt"] = FileEntry(readme.toByteArray(), "text/plain; charset=utf-8")
        map["files/app-1.0.4.apk"] = FileEntry(ByteArray(2048) { (it % 7).toByte() }, "application/vnd.android.package-archive")
    }

    /** STAND-IN DATA: an AMR-NB file of [seconds] of 4.75 kbit/s frames (50 a second, each a header byte and 12 zero bytes). */
    private fun amr(seconds: Int): ByteArray {
        val out = ByteArrayOutputStream()
        out.write("#!AMR\n".toByteArray())
        repeat(seconds * 50) { out.write(0x04); out.write(ByteArray(12)) }
        return out.toByteArray()
    }

    fun avatar(u: User) {
        map[u.avatar] = FileEntry(png(picture(u.uid, u.nickname, 96, 96)), "image/png")
    }

    fun serve(path: String, query: String, head: Boolean): MockResponse {
        val f = map[path] ?: return answer(404, "not found", "text/plain")
        val (bytes, type) = if (query.startsWith("vframe/")) (f.poster ?: return answer(404, "not a video", "text/plain")) to "image/jpeg"
        else f.bytes to f.type
        val r = MockResponse().setHeader("Content-Type", type)
        return if (head) r.setHeader("Content-Length", bytes.size) else r.setBody(Buffer().write(bytes))
    }

    /** A colour (from the id) filled picture with the first letter of the label (or the id's last digit). */
    private fun picture(id: String, label: String, width: Int, height: Int): BufferedImage {
        val img = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color.getHSBColor((id.hashCode() and 0xffff) / 65536f, 0.55f, 0.8f)
        g.fillRect(0, 0, width, height)
        val ch = label.firstOrNull { it.isLetterOrDigit() && it.code < 128 }?.uppercaseChar() ?: id.last()
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.color = Color.WHITE
        g.font = Font(Font.SANS_SERIF, Font.BOLD, minOf(width, height) / 2)
        val fm = g.fontMetrics
        g.drawString("$ch", (width - fm.charWidth(ch)) / 2, (height - fm.height) / 2 + fm.ascent)
        g.dispose()
        return img
    }

    fun captcha(text: String): ByteArray {
        val img = BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(0xF0, 0xF0, 0xF0)
        g.fillRect(0, 0, 100, 40)
        repeat(6) {
            g.color = Color(Random.nextInt(120, 220), Random.nextInt(120, 220), Random.nextInt(120, 220))
            g.drawLine(Random.nextInt(100), Random.nextInt(40), Random.nextInt(100), Random.nextInt(40))
        }
        g.font = Font(Font.MONOSPACED, Font.BOLD, 26)
        text.forEachIndexed { i, ch ->
            g.color = Color(Random.nextInt(0, 100), Random.nextInt(0, 100), Random.nextInt(0, 100))
            g.drawString("$ch", 8 + i * 22, 29 + Random.nextInt(-3, 4))
        }
        g.dispose()
        return png(img)
    }

    private fun png(img: BufferedImage) = encode(img, "png")

    private fun jpeg(img: BufferedImage) = encode(img, "jpg")

    private fun encode(img: BufferedImage, format: String) = ByteArrayOutputStream().also { ImageIO.write(img, format, it) }.toByteArray()
}
