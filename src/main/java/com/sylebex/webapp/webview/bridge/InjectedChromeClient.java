/*
 * Bridges page script to Java through prompt(). The constructor indexes each qualifying static
 * method by its name plus the script types of its parameters, and builds a script that defines one
 * JavaScript function per method name. onProgressChanged evaluates that script once per page load,
 * after the progress passes the threshold, and starts over when a new load begins. Every call from
 * the page arrives in onJsPrompt. It looks the method up with the same signature form, converts
 * the arguments, invokes the method and answers with JSON, which the script turns into a return
 * value or a thrown Error.
 */
package com.sylebex.webapp.webview.bridge;

import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives page script the public static methods of a class as window.&lt;injectedName&gt;. The
 * injected script sends each call through prompt() as {"method", "types", "args"}, the script
 * types telling overloads apart; onJsPrompt calls the method with the calling WebView first and
 * confirms the prompt with {"result": value} or {"error": message}.
 */
public class InjectedChromeClient extends WebChromeClient {
    private static final String TAG = "InjectedChromeClient";
    /**
     * A new page reports its progress from below this value; above it, its document is there to
     * take the script.
     */
    private static final int INJECT_PROGRESS = 25;

    /**
     * Keys look like "echo(string,number)". Two overloads with the same script types share one
     * key, and the one put last replaces the other.
     */
    private final Map<String, Method> methods = new HashMap<String, Method>();
    private final String injectScript;
    /**
     * Reset to false whenever the progress falls to INJECT_PROGRESS or below, which marks a new
     * load.
     */
    private boolean isInjected = false;

    public InjectedChromeClient(String injectedName, Class injectedCls) {
        Set<String> names = new LinkedHashSet<String>();
        for (Method method : injectedCls.getDeclaredMethods()) {
            Class<?>[] params = method.getParameterTypes();
            int modifiers = method.getModifiers();
            // Only public static methods whose first parameter is a WebView qualify; page script
            // cannot reach any other method.
            if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers)
                    && params.length > 0 && params[0] == WebView.class) {
                // The WebView parameter is left out of the types, because the page never passes
                // it.
                String[] types = new String[params.length - 1];
                for (int i = 1; i < params.length; i++) {
                    types[i - 1] = scriptType(params[i]);
                }
                // For example, public static String echo(WebView, String, int) is stored under
                // "echo(string,number)".
                methods.put(signature(method.getName(), types), method);
                // The set gives overloads a single script function, which sorts calls by the types
                // of its arguments, and keeps the declaration order.
                names.add(method.getName());
            }
        }
        // The guard on window.<injectedName> stops a second evaluation on the same page from
        // replacing the object.
        StringBuilder script = new StringBuilder()
                .append("(function(){if(window.").append(injectedName).append(")return;")
                .append("var call=function(name,args){var types=[],values=[];")
                .append("for(var i=0;i<args.length;i++){types.push(typeof args[i]);values.push(args[i]);}")
                .append("var answer=JSON.parse(prompt(JSON.stringify({method:name,types:types,args:values})));")
                .append("if('error' in answer)throw new Error(answer.error);return answer.result;};")
                .append("window.").append(injectedName).append("={");
        String separator = "";
        for (String name : names) {
            script.append(separator).append(name).append(":function(){return call('")
                    .append(name).append("',arguments);}");
            separator = ",";
        }
        // For the names echo and ping, this produces
        // window.<injectedName>={echo:function(){...},ping:function(){...}}.
        injectScript = script.append("};})();").toString();
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // For example, progress of 10, 60 and 100 injects the script at 60 only; a later 10 arms
        // it again for the next page.
        if (newProgress <= INJECT_PROGRESS) {
            isInjected = false;
        } else if (!isInjected) {
            // evaluateJavascript, unlike a javascript: URL, leaves the page's URL as it is.
            view.evaluateJavascript(injectScript, null);
            isInjected = true;
        }
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // Returning true tells the WebView that the prompt is handled, so no dialog appears. The
        // confirmed text becomes the return value of prompt() in the page.
        result.confirm(call(view, message));
        return true;
    }

    private String call(WebView view, String message) {
        try {
            JSONObject request = new JSONObject(message);
            JSONArray types = request.getJSONArray("types");
            JSONArray args = request.getJSONArray("args");
            String[] typeNames = new String[types.length()];
            for (int i = 0; i < typeNames.length; i++) {
                typeNames[i] = types.getString(i);
            }
            // The signature uses the page's typeof values, so a JavaScript number can match any
            // non-boolean primitive or Number parameter.
            String signature = signature(request.getString("method"), typeNames);
            Method method = methods.get(signature);
            if (method == null) {
                return error("no method " + signature);
            }
            Class<?>[] params = method.getParameterTypes();
            Object[] values = new Object[params.length];
            // The calling WebView fills the first slot, so page argument i goes into parameter i +
            // 1.
            values[0] = view;
            for (int i = 1; i < params.length; i++) {
                values[i] = argument(params[i], args, i - 1);
            }
            // The receiver is null because every indexed method is static.
            Object value = method.invoke(null, values);
            // The result is stored as JSONObject.NULL because org.json drops a key that is put
            // with a Java null; this keeps "result" present, and the script returns null.
            return new JSONObject().put("result", value == null ? JSONObject.NULL : value).toString();
        } catch (InvocationTargetException e) {
            // The cause is the exception thrown inside the invoked method, so the page's Error
            // reports it rather than the reflection wrapper.
            return error(String.valueOf(e.getCause()));
        } catch (JSONException | IllegalAccessException | IllegalArgumentException e) {
            // A JSONException comes from a malformed request or an argument that cannot be
            // converted. An IllegalArgumentException comes from invoke, for example when a null
            // meets an int parameter.
            return error(String.valueOf(e));
        }
    }

    private static String error(String message) {
        Log.w(TAG, message);
        // quote escapes the message, so the answer stays valid JSON for JSON.parse in the page.
        return "{\"error\":" + JSONObject.quote(message) + "}";
    }

    private static String signature(String name, String[] types) {
        StringBuilder signature = new StringBuilder(name).append('(');
        for (int i = 0; i < types.length; i++) {
            signature.append(i > 0 ? "," : "").append(types[i]);
        }
        return signature.append(')').toString();
    }

    /**
     * The JavaScript typeof of the values that a parameter of this type takes.
     */
    private static String scriptType(Class<?> type) {
        if (type == String.class) {
            return "string";
        }
        if (type == boolean.class || type == Boolean.class) {
            return "boolean";
        }
        // This branch handles every primitive other than boolean, char included, as well as Number
        // subclasses.
        if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
            return "number";
        }
        return "object";
    }

    private static Object argument(Class<?> type, JSONArray args, int index) throws JSONException {
        // A JSON null becomes Java null, whatever the parameter type.
        if (args.isNull(index)) {
            return null;
        }
        if (type == int.class || type == Integer.class) {
            // getInt truncates, so a number such as 2.7 arrives as 2.
            return args.getInt(index);
        }
        if (type == boolean.class || type == Boolean.class) {
            return args.getBoolean(index);
        }
        if (type == String.class) {
            return args.getString(index);
        }
        // Any other type gets the value as org.json parsed it, for example a Double, a JSONObject
        // or a JSONArray, and invoke decides whether it fits.
        return args.get(index);
    }
}
