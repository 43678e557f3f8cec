/*
 * Runs JavaScript through Rhino: each instance enters a context on the constructing thread and
 * builds a scope of standard objects. Scripts evaluated into that scope define top-level
 * functions, which invoke then calls by name with one string argument.
 */
package cool.taomu.rhino;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang3.SerializationUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsRhinoScript {

    private static final Logger LOG = LoggerFactory.getLogger(JsRhinoScript.class);

    /**
     * Entered during field initialization, so the context is bound to the constructing thread, and
     * the scope below needs it set first.
     */
    private final Context cx = Context.enter();

    private final ScriptableObject scope = cx.initStandardObjects();

    private String json2 = "/META-INF/json2.min.js";

    public JsRhinoScript() {
    }

    /**
     * Evaluates the whole file, so its top-level functions become callable through invoke.
     */
    public JsRhinoScript(String path) throws IOException {
        loaderScript(Files.readString(Path.of(path)));
    }

    public Object invoke(final String name, final String value) {
        // Only top-level scope properties are found; anything that is not a Function is logged and
        // gives null.
        final Object func = this.scope.get(name);
        if (func instanceof Function) {
            final Function jfunc = (Function) func;

            final String inValue = SerializationUtils.clone(value);
            final Object jsValue = Context.javaToJS(inValue, this.scope);
            final Object result = jfunc.call(this.cx, this.scope, this.scope, new Object[] { jsValue });
            Object converted = null;
            // Both a Java null and JavaScript undefined become null.
            if (result != null && !Undefined.isUndefined(result)) {
                converted = Context.jsToJava(result, Object.class);
            }
            return converted;
        } else {
            LOG.info("unkown method : " + name);
        }
        return null;
    }

    public void close() throws Exception {
        // Exits the context of the calling thread, so close should run on the thread that built
        // this object.
        Context.exit();
    }

    /**
     * 在当前作用域中执行脚本代码
     * 
     * @param coding 脚本内容
     */
    public Object loaderScript(final String coding) {
        return this.cx.evaluateString(this.scope, coding, null, 2, null);
    }

}
