/*
 * Checks JsRhinoScript by loading JavaScript source, either as a string or from a file path given
 * to the constructor. It then calls the loaded functions by name through invoke.
 */
package cool.taomu.rhino;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsRhinoScriptTest {

    @Test
    void invokeCallsLoadedFunctionAndReturnsNullForUnknownName() {
        var js = new JsRhinoScript();
        js.loaderScript("function twice(v) { return v + v; } function none(v) { }");
        assertEquals("abab", js.invoke("twice", "ab"));
        // A function that returns nothing gives null, just as a name that was never defined does.
        assertNull(js.invoke("none", "ab"));
        assertNull(js.invoke("missing", "ab"));
    }

    @Test
    void scriptFileGivenToTheConstructorIsLoaded(@TempDir Path dir) throws Exception {
        // JUnit supplies a temporary folder that it creates and deletes for each run.
        var file = Files.writeString(dir.resolve("hello.js"), "function hello(n) { return 'Hello ' + n; }");
        assertEquals("Hello Rhino", new JsRhinoScript(file.toString()).invoke("hello", "Rhino"));
    }
}
