/*
 * Runs the program's `main` end to end over the bundled workspace folder. Standard input is
 * swapped for a scripted command stream and standard output is captured into a buffer. The test
 * then checks the non-blank lines that were printed: one per answered command.
 */
import com.altatix.walkthrough.main
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StructureJobTest {
    /** The start over the test workspace: a structure, a missing id, a mistyped line, then quit. */
    @Test
    fun structureCommandThroughTheStart() {
        val folder = Path.of(javaClass.getResource("/workspace")!!.toURI()).toString()
        val out = ByteArrayOutputStream()
        val stdin = System.`in`
        val stdout = System.out
        // Of the five commands, the one after quit must get no answer, which is why exactly three
        // output lines are expected.
        System.setIn(ByteArrayInputStream("structure web/greet.ts:7\nstructure nowhere.kt:1\nstructur web/greet.ts:7\nquit\nstructure web/greet.ts:7\n".toByteArray()))
        System.setOut(PrintStream(out, true, Charsets.UTF_8))
        try {
            main(arrayOf(folder))
        } finally {
            // The streams are restored in finally, so a `main` that throws does not leave later
            // tests reading this script or writing into the buffer.
            System.setIn(stdin)
            System.setOut(stdout)
        }
        val lines = out.toString(Charsets.UTF_8).lines().filter { it.isNotBlank() }
        assertEquals(3, lines.size, lines.toString())
        assertEquals(
            "{\"symbolId\":\"web/greet.ts:7\",\"file\":\"web/greet.ts\",\"language\":\"typescript\",\"startLine\":7,\"endLine\":10," +
                "\"parameters\":[{\"name\":\"name\",\"type\":\"string\"}],\"blocks\":[{\"line\":8,\"endLine\":8,\"kind\":\"assign\"," +
                "\"title\":\"const text = new Formatter().label(name);\"},{\"line\":9,\"endLine\":9,\"kind\":\"return\",\"title\":\"return text;\"}]}",
            lines[0],
        )
        // An unknown symbol id prints the JSON literal null rather than an error object.
        assertEquals("null", lines[1])
        assertTrue(lines[2].startsWith("{\"error\":{\"code\":\"BAD_COMMAND\""), lines[2])
    }
}
