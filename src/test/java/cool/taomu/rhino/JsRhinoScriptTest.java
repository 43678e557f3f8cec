package cool.taomu.rhino;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class JsRhinoScriptTest {

    @Test
    void invokeCallsLoadedFunctionAndReturnsNullForUnknownName() {
        var js = new JsRhinoScript();
        js.loaderScript("function twice(v) { return v + v; }");
        assertEquals("abab", js.invoke("twice", "ab"));
        assertNull(js.invoke("missing", "ab"));
    }
}
