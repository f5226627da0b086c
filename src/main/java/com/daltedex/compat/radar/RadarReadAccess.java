/*
 * Reads methods and fields of classes by name, returning null instead of throwing when a class,
 * member or call is missing or fails. Class files are parsed with ASM to list each class's public
 * methods and all its fields, and those lists supply the exact descriptor that MethodHandles
 * lookups then resolve, first with the public lookup and then with a private lookup into the
 * owner. Resolved handles are cached per class and per signature, and so are failed lookups,
 * stored as empty Optionals, so repeated reads skip the search. prewarm can be called ahead of
 * time to parse a class hierarchy before the first read.
 */
package com.daltedex.compat.radar;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

final class RadarReadAccess {
    /**
     * Method cache key made of the name, the exact parameter classes and whether the call is
     * static; record equality lets calls with the same argument types share one handle.
     */
    private record Signature(String name, List<Class<?>> arguments, boolean isStatic) {
    }

    /**
     * One public method read from the class file, holding its JVM descriptor, such as
     * (I)Ljava/lang/String; for a method that takes an int and returns a String.
     */
    private record Descriptor(String name, String type, boolean isStatic) {
    }

    /**
     * Field cache key; allowPrivate lets non-public fields match, so a public-only read and a
     * private-allowed read of the same name are cached separately.
     */
    private record FieldSignature(String name, boolean isStatic, boolean allowPrivate) {
    }

    /**
     * One declared field of any access, keeping the raw ASM access flags for the static and public
     * checks in findField.
     */
    private record FieldDescriptor(String name, String type, int access) {
    }

    private record Metadata(List<Descriptor> methods, List<FieldDescriptor> fields) {
    }

    /**
     * Shared result when a class file cannot be found or parsed, so searches on that class find
     * nothing and move on to its supertypes.
     */
    private static final Metadata EMPTY = new Metadata(List.of(), List.of());
    /**
     * Classes resolved by name; an empty Optional records a name that failed to load, so
     * Class.forName is not retried for it.
     */
    private static final Map<String, Optional<Class<?>>> CLASSES = new ConcurrentHashMap<>();
    /**
     * Per-class handle caches; an empty Optional records a signature that found nothing, so the
     * hierarchy is not searched again.
     */
    private static final ClassValue<Map<Signature, Optional<MethodHandle>>> METHODS =
            new ClassValue<>() {
                @Override
                protected Map<Signature, Optional<MethodHandle>> computeValue(Class<?> type) {
                    return new ConcurrentHashMap<>();
                }
            };
    /**
     * Per-class metadata parsed lazily from the class's own bytecode and reused by every method
     * and field search.
     */
    private static final ClassValue<Metadata> DESCRIPTORS = new ClassValue<>() {
        @Override
        protected Metadata computeValue(Class<?> type) {
            List<Descriptor> result = new ArrayList<>();
            List<FieldDescriptor> fields = new ArrayList<>();
            // Reads the class file as a resource through the class itself, with the binary name
            // turned into a path (a.b.C becomes /a/b/C.class); a missing resource yields EMPTY.
            try (InputStream input = type.getResourceAsStream(
                    "/" + type.getName().replace('.', '/') + ".class")) {
                if (input == null) {
                    return EMPTY;
                }
                new ClassReader(input).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public MethodVisitor visitMethod(int access, String name, String descriptor,
                                                     String signature, String[] exceptions) {
                        // Only public methods are listed; names starting with < are constructors
                        // and static initializers, which findVirtual and findStatic cannot
                        // resolve.
                        if ((access & Opcodes.ACC_PUBLIC) != 0 && !name.startsWith("<")) {
                            result.add(new Descriptor(name, descriptor, (access & Opcodes.ACC_STATIC) != 0));
                        }
                        return null;
                    }

                    @Override
                    public FieldVisitor visitField(int access, String name, String descriptor,
                                                   String signature, Object value) {
                        // Fields are listed whatever their access; visibility is filtered later
                        // per FieldSignature.
                        fields.add(new FieldDescriptor(name, descriptor, access));
                        return null;
                    }
                }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                return new Metadata(List.copyOf(result), List.copyOf(fields));
            } catch (IOException | RuntimeException | LinkageError ignored) {
                return EMPTY;
            }
        }
    };
    private static final ClassValue<Map<FieldSignature, Optional<MethodHandle>>> FIELDS =
            new ClassValue<>() {
                @Override
                protected Map<FieldSignature, Optional<MethodHandle>> computeValue(Class<?> type) {
                    return new ConcurrentHashMap<>();
                }
            };

    private RadarReadAccess() {
    }

    /**
     * Loads the named class without running its static initializers, then parses it and its
     * supertypes ahead of time; an unknown name does nothing.
     */
    static void prewarm(String name) {
        Class<?> type = CLASSES.computeIfAbsent(name, key -> {
            try {
                return Optional.of(Class.forName(key, false, RadarReadAccess.class.getClassLoader()));
            } catch (ClassNotFoundException | RuntimeException | LinkageError ignored) {
                return Optional.empty();
            }
        }).orElse(null);
        prewarm(type);
    }

    static void prewarm(Class<?> type) {
        prewarm(type, new HashSet<>());
    }

    /**
     * Walks the superclass and the interfaces depth first; the visited set keeps an interface
     * reached by two paths from being handled twice.
     */
    private static void prewarm(Class<?> type, Set<Class<?>> visited) {
        if (type == null || !visited.add(type)) {
            return;
        }
        DESCRIPTORS.get(type);
        prewarm(type.getSuperclass(), visited);
        for (Class<?> contract : type.getInterfaces()) {
            prewarm(contract, visited);
        }
    }

    /**
     * Calls a no-argument method; passing a Class as target selects a static method of that class.
     */
    static Object call(Object target, String name) {
        return invoke(target, name, new Class<?>[0]);
    }

    /**
     * Invokes the first method matching the name and argument types on the target's class or its
     * supertypes; returns null when the target is null, nothing matches, or the call throws
     * anything other than ThreadDeath or a VirtualMachineError.
     */
    static Object invoke(Object target, String name, Class<?>[] types, Object... arguments) {
        if (target == null) {
            return null;
        }
        // A Class target selects static methods of that class, not methods of java.lang.Class
        // itself.
        Class<?> type = target instanceof Class<?> token ? token : target.getClass();
        // types is copied into a list so the key has value equality; types must hold no null
        // element, because List.copyOf rejects nulls.
        Signature signature = new Signature(name, List.copyOf(Arrays.asList(types)), target instanceof Class<?>);
        MethodHandle method = METHODS.get(type).computeIfAbsent(signature,
                key -> Optional.ofNullable(find(type, key, new HashSet<>()))).orElse(null);
        if (method == null) {
            return null;
        }
        Object[] supplied = arguments;
        // Instance handles from findVirtual take the receiver as their first argument, so the
        // target is prepended: arguments {a, b} become {target, a, b}.
        if (!signature.isStatic) {
            supplied = new Object[arguments.length + 1];
            supplied[0] = target;
            System.arraycopy(arguments, 0, supplied, 1, arguments.length);
        }
        try {
            return method.invokeWithArguments(supplied);
        } catch (Throwable problem) {
            // ThreadDeath and VM errors are rethrown; every other throwable, including exceptions
            // thrown by the called method itself, becomes null.
            if (problem instanceof ThreadDeath death) {
                throw death;
            }
            if (problem instanceof VirtualMachineError error) {
                throw error;
            }
            return null;
        }
    }

    /**
     * Searches owner first, then its superclass chain, then its interfaces, and returns the first
     * handle that resolves; visited stops shared interfaces from being searched again.
     */
    private static MethodHandle find(Class<?> owner, Signature signature, Set<Class<?>> visited) {
        if (owner == null || !visited.add(owner)) {
            return null;
        }
        // Builds the parameter part of the descriptor: for types {int, String} it is
        // (ILjava/lang/String;). Because it ends with ')', a prefix match requires exactly these
        // parameters but ignores the return type.
        StringBuilder prefix = new StringBuilder("(");
        for (Class<?> argument : signature.arguments) {
            prefix.append(Type.getDescriptor(argument));
        }
        prefix.append(')');
        for (Descriptor descriptor : DESCRIPTORS.get(owner).methods) {
            if (!descriptor.name.equals(signature.name) || descriptor.isStatic != signature.isStatic
                    || !descriptor.type.startsWith(prefix.toString())) {
                continue;
            }
            try {
                // The descriptor is resolved against the owner's loader, so parameter and return
                // classes are the ones the owner sees.
                MethodType methodType = MethodType.fromMethodDescriptorString(
                        descriptor.type,
                        owner.getClassLoader()
                );
                try {
                    // The public lookup is tried first; if access is refused, a private lookup
                    // into owner based on this class's lookup is tried, which needs the owner's
                    // module to be open to this one.
                    return handle(MethodHandles.publicLookup(), owner, signature, methodType);
                } catch (IllegalAccessException ignored) {
                    return handle(MethodHandles.privateLookupIn(
                            owner,
                            MethodHandles.lookup()
                    ), owner, signature, methodType);
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                // try the next matching descriptor
            }
        }
        // No usable declaration here; the superclass is searched before interfaces, so a class
        // method wins over an interface method with the same parameters.
        MethodHandle inherited = find(owner.getSuperclass(), signature, visited);
        if (inherited != null) {
            return inherited;
        }
        for (Class<?> contract : owner.getInterfaces()) {
            inherited = find(contract, signature, visited);
            if (inherited != null) {
                return inherited;
            }
        }
        return null;
    }

    private static MethodHandle handle(
            MethodHandles.Lookup lookup,
            Class<?> owner,
            Signature signature,
            MethodType methodType
    ) throws NoSuchMethodException, IllegalAccessException {
        // Chooses findStatic or findVirtual by the same static flag that was already matched
        // against the descriptor.
        return signature.isStatic
                ? lookup.findStatic(owner, signature.name, methodType)
                : lookup.findVirtual(owner, signature.name, methodType);
    }

    /**
     * Resolves the class by name through the shared cache without initializing it, then calls one
     * of its static methods; an unknown class gives null.
     */
    static Object staticCall(String name, String method, Class<?>[] types, Object... arguments) {
        Class<?> type = CLASSES.computeIfAbsent(name, key -> {
            try {
                return Optional.of(Class.forName(key, false, RadarReadAccess.class.getClassLoader()));
            } catch (ClassNotFoundException | RuntimeException | LinkageError ignored) {
                return Optional.empty();
            }
        }).orElse(null);
        return type == null ? null : invoke(type, method, types, arguments);
    }

    /**
     * Reads a public instance field of the target's class or its supertypes; a null target gives
     * null.
     */
    static Object field(Object target, String name) {
        return target == null ? null : readField(target.getClass(), target, new FieldSignature(name, false, false));
    }

    /**
     * Same as field, but non-public fields also match.
     */
    static Object privateField(Object target, String name) {
        return target == null ? null : readField(target.getClass(), target, new FieldSignature(name, false, true));
    }

    static Object staticField(String name, String fieldName) {
        Class<?> type = CLASSES.computeIfAbsent(name, key -> {
            try {
                return Optional.of(Class.forName(key, false, RadarReadAccess.class.getClassLoader()));
            } catch (ClassNotFoundException | RuntimeException | LinkageError ignored) {
                return Optional.empty();
            }
        }).orElse(null);
        return staticField(type, fieldName);
    }

    static Object staticField(Class<?> type, String name) {
        // Reads a static field of any access; only fields declared on type itself are found.
        return type == null ? null : readField(type, null, new FieldSignature(name, true, true));
    }

    /**
     * Resolves and caches one getter per class and FieldSignature, then reads it. Static getters
     * take no argument and instance getters take the target; failures other than ThreadDeath and
     * VM errors give null.
     */
    private static Object readField(Class<?> type, Object target, FieldSignature signature) {
        MethodHandle getter = FIELDS.get(type).computeIfAbsent(signature,
                key -> Optional.ofNullable(findField(type, key, new HashSet<>()))).orElse(null);
        if (getter == null) {
            return null;
        }
        try {
            return signature.isStatic ? getter.invokeWithArguments() : getter.invokeWithArguments(target);
        } catch (Throwable problem) {
            if (problem instanceof ThreadDeath death) {
                throw death;
            }
            if (problem instanceof VirtualMachineError error) {
                throw error;
            }
            return null;
        }
    }

    private static MethodHandle findField(
            Class<?> owner,
            FieldSignature signature,
            Set<Class<?>> visited
    ) {
        if (owner == null || !visited.add(owner)) {
            return null;
        }
        for (FieldDescriptor descriptor : DESCRIPTORS.get(owner).fields) {
            // A field is skipped when its name differs, its static flag disagrees with the
            // request, or it is non-public and private access was not requested.
            if (!descriptor.name.equals(signature.name)
                    || ((descriptor.access & Opcodes.ACC_STATIC) != 0) != signature.isStatic
                    || !signature.allowPrivate && (descriptor.access & Opcodes.ACC_PUBLIC) == 0) {
                continue;
            }
            try {
                Class<?> fieldType = MethodType.fromMethodDescriptorString(
                        "()" + descriptor.type,
                        owner.getClassLoader()
                ).returnType();
                try {
                    return fieldGetter(MethodHandles.publicLookup(), owner, signature, fieldType);
                } catch (IllegalAccessException ignored) {
                    return fieldGetter(
                            MethodHandles.privateLookupIn(owner, MethodHandles.lookup()),
                            owner,
                            signature,
                            fieldType
                    );
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                // Unlike the method search, a matching field that fails to resolve ends the whole
                // search with null instead of moving on to supertypes.
                return null;
            }
        }
        // Static fields are looked up only on the given class, never on its supertypes.
        if (signature.isStatic) {
            return null;
        }
        MethodHandle inherited = findField(owner.getSuperclass(), signature, visited);
        if (inherited != null) {
            return inherited;
        }
        for (Class<?> contract : owner.getInterfaces()) {
            inherited = findField(contract, signature, visited);
            if (inherited != null) {
                return inherited;
            }
        }
        return null;
    }

    private static MethodHandle fieldGetter(
            MethodHandles.Lookup lookup,
            Class<?> owner,
            FieldSignature signature,
            Class<?> type
    ) throws NoSuchFieldException, IllegalAccessException {
        return signature.isStatic
                ? lookup.findStaticGetter(owner, signature.name, type)
                : lookup.findGetter(owner, signature.name, type);
    }
}
