package com.velnenor.display.reflection;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reflection helper for a single class. All declared {@link Method}s, {@link Field}s
 * and inner {@link Class}es of the class are captured on first use and cached.
 * <br/><br/>
 * Loading is synchronized, so the reflector can be shared between threads.
 * <br/><br/>
 * Problems in invocation, field access or construction are reported as
 * {@link ReflectionException}.
 */
public class ObjectReflector {
    /**
     * Contains all the captured java {@link Method}s.
     */
    private volatile HashMap<String, ArrayList<Method>> methods = null;
    
    /**
     * Contains all the captured java {@link Class}es.
     */    
    private volatile HashMap<String, Class<?>> classes = null;
    
    
    /**
     * Contains all the captured java {@link Field}s.
     */
    private volatile HashMap<String, Field> fields = null;
    
    
    /**
     * The class type this reflector is attached to.
     */
    private final Class<?> type;
    
    
    /**
     * Setup the reflection by selecting the class/type that will be reflected apon.
     * 
     * @param type The class to reflect.
     */
    public ObjectReflector(Class<?> type) {
        this.type = type;
    }
    
    
    /**
     * Perform the reflection of the type and capture methods, fields and inner classes.
     */
    private synchronized void load() {
        // Double-checked with the volatile fields: methods is published last, so a non-null
        // methods means classes and fields are set too.
        if (methods == null) {
            HashMap<String, ArrayList<Method>> tmethods = new HashMap<String, ArrayList<Method>>();
            for (Method method : type.getDeclaredMethods()) {
                // Overloads are grouped under one name; only members declared on this class are
                // captured, not inherited ones.
                if (!tmethods.containsKey(method.getName()))
                    tmethods.put(method.getName(), new ArrayList<Method>());
                tmethods.get(method.getName()).add(method);
            }

            HashMap<String, Class<?>> tclasses = new HashMap<String, Class<?>>();
            for (Class<?> innerClass : type.getDeclaredClasses()) {
                // Keyed by Class.getName(), the binary name such as "Outer$Inner", so innerClass()
                // must be given that form.
                tclasses.put(innerClass.getName(), innerClass);
            }

            HashMap<String, Field> tfields = new HashMap<String, Field>();
            for (Field field : type.getDeclaredFields()) {
                tfields.put(field.getName(), field);
            }
            
            this.classes = tclasses;
            this.fields = tfields;
            // Must stay the last assignment, since every caller tests methods alone before
            // skipping load().
            this.methods = tmethods;
        }
    }
    
    
    /**
     * Invokes a method via reflection.
     * 
     * @param name The method name.
     * @param o The object to invoke on, if null then invoke on static scope
     * @param error The error message to throw to the user
     * @param args The arguments for the method invocation
     * @return The returned result from the invocation
     * @throws ReflectionException When an error occurs
     */
    private Object invoke(String name, Object o, String error, Object... args) {
        if (methods == null)
            load();
        ArrayList<Method> methodsByName = methods.get(name);
        
        // An unknown name gives "Unknown method" instead of the caller's error message.
        if (methodsByName == null)
            throw new ReflectionException("Unknown method");
        
        // Try each overload until one accepts the arguments
        for (Method m : methodsByName) {
            try {
                // An exception thrown by the called method is passed on as the cause. The declared
                // order is not specified, so when several overloads accept the arguments, which
                // one runs is not fixed.
                return m.invoke(o, args);
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
                throw new ReflectionException(error, e.getCause());
            }
        }
        
        // Only reached when no overload with this name accepted the arguments.
        throw new ReflectionException(error);
    }
    
    
    /**
     * Manually get a field for modifications such as set & get
     * 
     * @param name The name of the field
     * @return The field descriptor, or null if there is none
     */
    public Field field(String name) {
        if (methods == null)
            load();
        // Returns null when this class declares no field by that name.
        return fields.get(name);
    }
    
    
    /**
     * Get a field via reflection.
     * 
     * @param o The object to query for field or null to query on static
     * @param name The name of the field
     * @param error The error message to throw to the user
     * @return The value
     * @throws ReflectionException When an error occurs
     */
    private Object field(Object o, String name, String error) {
        try {
            // An unknown name makes field(name) return null, which gives ReflectionException.
            Field field = field(name);
            if (field != null)
                return field.get(o);
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
        throw new ReflectionException(error);
    }
    
    
    /**
     * Set a field via reflection.
     * 
     * @param o The object to set to or null for static 
     * @param name The name of the field
     * @param error The error message to throw to the user
     * @param value The value to set
     * @throws ReflectionException When an error occurs
     */
    private void field(Object o, String name, String error, Object value) {
        try {
            // An unknown name makes field(name) return null, which gives ReflectionException.
            Field field = field(name);
            if (field != null) {
                field.set(o, value);
                return;
            }
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
        throw new ReflectionException(error);        
    }
    
    
    /**
     * Get the reflected type/class in the reflector.
     * 
     * @return The type
     */
    public Class<?> getType() {
        return this.type;
    }
    
    
    /**
     * Get an inner/contained class of the main class.
     * 
     * @param name The name of the class
     * @return A class descriptor for the class, or null if there is none
     */
    public Class<?> innerClass(String name) {
        if (methods == null)
            load();        
        return classes.get(name);
    }
    
    
    /**
     * Check if the passed class is the reflected class or a subtype of it.
     * 
     * @param o The class to check
     * @return If it's the same type of class
     */
    public boolean sameType(Class<?> o) {
        // Subtypes also count; null gives false.
        return o != null && type.isAssignableFrom(o);
    }
    
    
    /**
     * Invokes a static method via reflection.
     * 
     * @param name The method name.
     * @param args The arguments for the method invocation
     * @return The returned result from the invocation
     * @throws ReflectionException When an error occurs
     */
    public Object invokeS(String name, Object... args) {
        return invoke(name, null, "Attempted to invoke missing static API", args);
    }
    
    
    /**
     * Invokes a method via reflection.
     * 
     * @param o The object to invoke methods on
     * @param name The method name.
     * @param args The arguments for the method invocation
     * @return The returned result from the invocation
     * @throws ReflectionException When an error occurs
     */
    public Object invokeO(Object o, String name, Object... args) {
        return invoke(name, o, "Attempted to invoke missing API", args);
    }
    

    /**
     * Get the value of a static field.
     * 
     * @param name The name of the field
     * @return The value
     * @throws ReflectionException When an error occurs
     */
    public Object fieldS(String name) {
        return field(null, name, "Static field get error");
    }

    
    /**
     * Get the value of a field on an object.
     * 
     * @param o The object to get from
     * @param name The name of the field
     * @return The value
     * @throws ReflectionException When an error occurs
     */
    public Object fieldO(Object o, String name) {
        return field(o, name, "Field get error");
    }
    
    
    /**
     * Set a static field to a certain value.
     * 
     * @param name The name of the field
     * @param value The value of the field
     * @throws ReflectionException When an error occurs
     */
    public void fieldS(String name, Object value) {
        field(null, name, "Static field set error", value);        
    }
    
    
    /**
     * Set the value of a field on an object.
     * 
     * @param o The object to set value on
     * @param name The name of the field
     * @param value The value of the field
     * @throws ReflectionException When an error occurs
     */
    public void fieldO(Object o, String name, Object value) {
        field(o, name, "Field set error", value);
    }

    
    /**
     * Invoke a default constructor of an object.
     * 
     * @return The new instantiated object
     */
    public Object newInstance() {
        try {
            // Needs an accessible no-argument constructor.
            return type.newInstance();
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }
        throw new ReflectionException("Generic constructor error");
    }
    
    
    /**
     * Invoke a parameterised constructor of an object.
     * 
     * @param args The arguments of the constructor
     * @return The new instantiated object
     */
    public Object newInstance(Object... args) {
        // Parameter types come from the arguments' runtime classes, so only a public constructor
        // with exactly those types matches. An int parameter does not match a boxed Integer, and a
        // null argument throws NullPointerException.
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++)
            types[i] = args[i].getClass();
        try {
            return type.getConstructor(types).newInstance(args);
        } catch (IllegalArgumentException e) {
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
            throw new ReflectionException("Parameterized constructor error", e.getCause());
        } catch (NoSuchMethodException e) {
        }
        throw new ReflectionException("Parameterized constructor error");
    }

    
    /**
     * Thrown whenever an error occurs in the reflection process.
     */
    public static class ReflectionException extends RuntimeException {
        /**
         * Fixed value; instances are not expected to be serialized across versions.
         */
        private static final long serialVersionUID = 0L;

        public ReflectionException(String message) {
            super(message);
        }

        public ReflectionException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
