package com.sun.easysnackbar;

import java.lang.reflect.Method;

/**
 * Stand-in for EasySnackBar (com.sun.easysnackbar, not served here), with the members the app
 * calls: a bar of the app's own view laid over the nearest FrameLayout at or above a view, at its
 * top or bottom. A new bar replaces the one showing there. Durations: LENGTH_INDEFINITE (-2)
 * stays, LENGTH_SHORT (-1) 1.5 s, LENGTH_LONG (0) 2.75 s, a positive one that many ms.
 * Robolectric (the host) never loads com.sun.* classes in the app's sandbox, so this class takes
 * the views as Objects and works on them through reflection, in their own class loader.
 */
public final class EasySnackBar {

    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private final Object parent;
    private final Object content;
    private final int duration;
    private final boolean top;

    private EasySnackBar(Object parent, Object content, int duration, boolean top) {
        this.parent = parent;
        this.content = content;
        this.duration = duration;
        this.top = top;
    }

    /** The app's bar layout (an android View), inflated for the parent the bar will go into. */
    @SuppressWarnings("unchecked")
    public static <V> V convertToContentView(Object view, int layoutId) {
        Object inflater = call(type(view, "android.view.LayoutInflater"), "from", call(view, "getContext"));
        return (V) call(inflater, "inflate", layoutId, parent(view), false);
    }

    public static EasySnackBar make(Object view, Object contentView, int duration, boolean top) {
        return new EasySnackBar(parent(view), contentView, duration, top);
    }

    public void show() {
        Object old = call(parent, "findViewWithTag", EasySnackBar.class);
        if (old != null) {
            call(parent, "removeView", old);
        }
        call(content, "setTag", EasySnackBar.class);
        try {
            Object params = type(parent, "android.widget.FrameLayout$LayoutParams").getConstructor(int.class, int.class, int.class)
                    .newInstance(-1 /* MATCH_PARENT */, -2 /* WRAP_CONTENT */, top ? 48 /* Gravity.TOP */ : 80 /* Gravity.BOTTOM */);
            call(parent, "addView", content, params);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (duration != LENGTH_INDEFINITE) {
            Runnable remove = () -> call(parent, "removeView", content);
            call(content, "postDelayed", remove, (long) (duration == LENGTH_SHORT ? 1500 : duration == LENGTH_LONG ? 2750 : duration));
        }
    }

    private static Object parent(Object view) {
        Class<?> frame = type(view, "android.widget.FrameLayout");
        Class<?> viewType = type(view, "android.view.View");
        while (!frame.isInstance(view) && viewType.isInstance(call(view, "getParent"))) {
            view = call(view, "getParent");
        }
        return view;
    }

    private static Class<?> type(Object of, String name) {
        try {
            return Class.forName(name, false, of.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The public method of that name whose parameters take the arguments (a Class: its static one). */
    private static Object call(Object target, String name, Object... args) {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length && accepts(method.getParameterTypes(), args)) {
                try {
                    return method.invoke(target instanceof Class ? null : target, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            boolean ok = types[i] == int.class ? args[i] instanceof Integer : types[i] == long.class ? args[i] instanceof Long
                    : types[i] == boolean.class ? args[i] instanceof Boolean : !types[i].isPrimitive() && (args[i] == null || types[i].isInstance(args[i]));
            if (!ok) {
                return false;
            }
        }
        return true;
    }
}
