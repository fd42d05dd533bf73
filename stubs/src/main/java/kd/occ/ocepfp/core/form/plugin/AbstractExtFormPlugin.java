// Stand-in for the portal framework's plug-in base (kd.occ.ocepfp): view, form data, shared hooks, and the host's fireEvent.
package kd.occ.ocepfp.core.form.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.PayBackEvent;
import kd.occ.ocepfp.core.form.event.SelectAllEvent;
import kd.occ.ocepfp.core.form.view.base.AbstractExtView;
import kd.occ.ocepfp.core.form.view.base.AbstractFormData;

public abstract class AbstractExtFormPlugin {
    protected AbstractExtView view;
    protected AbstractFormData billData;

    /** Host side: binds the plug-in to its view. */
    public void attach(AbstractExtView view) {
        this.view = view;
        this.billData = view.getFormData();
    }

    public AbstractFormData getBillData() {
        return billData;
    }

    protected AbstractExtView getView() {
        return view;
    }

    protected void onClick(ClickEvent event) {
    }

    protected void onRowSelected(SelectAllEvent event) {
    }

    public void onPayBack(PayBackEvent event) {
    }

    /**
     * Host side: calls the hook of that name whose parameters take the arguments, searching the plug-in's class
     * first; returns its result, or null when the plug-in has no such hook. The hook's own exception is rethrown.
     */
    public Object fireEvent(String hook, Object... args) {
        for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(hook) && fits(m.getParameterTypes(), args)) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(this, args);
                    } catch (InvocationTargetException e) {
                        throw AbstractExtFormPlugin.<RuntimeException>rethrow(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return null;
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            if (t == long.class) {
                t = Long.class;
            } else if (t == int.class) {
                t = Integer.class;
            } else if (t == boolean.class) {
                t = Boolean.class;
            }
            if (args[i] == null ? types[i].isPrimitive() : !t.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
