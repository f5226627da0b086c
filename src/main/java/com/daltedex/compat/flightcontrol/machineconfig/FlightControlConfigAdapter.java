/*
 * Exposes block entities from classes in the ace.flight.block package to the machine-config system
 * through reflection. Each adapter pairs an ordered parameter list with public fields on the
 * target class, which it reads through cached Field objects and writes in a single setConfig call
 * whose argument order follows the parameter list. Validation and application share one path:
 * guard checks, unknown-name rejection, and per-value conversion layered over the current field
 * values. Apply compares values before and after the write to report unchanged or accepted. Alias
 * and group keys are stored trimmed and lowercased so that name lookups ignore case.
 */
package com.daltedex.compat.flightcontrol.machineconfig;

import com.daltedex.machineconfig.MachineConfigAdapter;
import com.daltedex.machineconfig.MachineConfigCommand;
import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigRegistry;
import com.daltedex.machineconfig.MachineConfigResult;
import com.daltedex.machineconfig.MachineConfigTarget;
import com.daltedex.machineconfig.MachineConfigValue;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.IntStream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.slf4j.Logger;

public final class FlightControlConfigAdapter implements MachineConfigAdapter {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * A null field marks a public field that is passed to setConfig but not exposed for
     * configuration; with enableWhenField set, that slot is written as true whenever a command
     * names the trigger field.
     */
    public record Parameter(MachineConfigField field, String publicFieldName, String enableWhenField) {
        public Parameter(MachineConfigField field, String publicFieldName) {
            this(field, publicFieldName, null);
        }
        public static Parameter enableWhen(String publicFieldName, String triggerField) {
            return new Parameter(null, publicFieldName, triggerField);
        }
    }
    public record Definition(String blockId, String simpleClassName, List<Parameter> parameters,
            Map<String,String> aliases, Map<String,List<String>> groups) {
        /**
         * Parameters, aliases and every group list are copied into immutable collections, so later
         * changes to the caller's collections do not reach the definition; the copies throw on
         * null elements, keys or values.
         */
        public Definition {
            parameters = List.copyOf(parameters);
            aliases = Map.copyOf(aliases);
            Map<String,List<String>> copy = new LinkedHashMap<>();
            groups.forEach((k,v)->copy.put(k,List.copyOf(v)));
            groups = Map.copyOf(copy);
        }
        public void register() { FlightControlConfigAdapter.register(blockId, simpleClassName, parameters, aliases, groups); }
    }
    /**
     * The readers, enumValues and setter parameter types all share indices with parameters, so a
     * parameter's position is also its setConfig argument position.
     */
    private final String id; private final Class<?> targetClass; private final List<Parameter> parameters;
    private final List<MachineConfigField> fields; private final Map<String,String> aliases;
    private final Map<String,List<String>> groups; private final Field[] readers; private final Object[][] enumValues; private final Method setter;
    FlightControlConfigAdapter(String id, Class<?> targetClass, List<Parameter> parameters,
            Map<String,String> aliases, Map<String,List<String>> groups) throws ReflectiveOperationException {
        this.id=id; this.targetClass=targetClass; this.parameters=List.copyOf(parameters);
        this.fields=parameters.stream().map(Parameter::field).filter(Objects::nonNull).toList();
        Map<String,String> canonicalAliases=new LinkedHashMap<>(); aliases.forEach((k,v)->canonicalAliases.put(normalize(k),v));
        // A field's own id always maps to itself, overriding any alias; the public Java field name
        // is added only when no alias already claims that normalized key.
        for(var p:parameters) if(p.field()!=null){ canonicalAliases.put(normalize(p.field().id()),p.field().id()); canonicalAliases.putIfAbsent(normalize(p.publicFieldName()),p.field().id()); }
        this.aliases=Map.copyOf(canonicalAliases); Map<String,List<String>> canonicalGroups=new LinkedHashMap<>(); groups.forEach((k,v)->canonicalGroups.put(normalize(k),List.copyOf(v))); this.groups=Map.copyOf(canonicalGroups);
        readers=new Field[parameters.size()]; enumValues=new Object[parameters.size()][]; Class<?>[] params=new Class<?>[parameters.size()];
        // getField only finds public fields, inherited ones included; a missing field throws
        // NoSuchFieldException and aborts construction.
        for(int i=0;i<parameters.size();i++){ var p=parameters.get(i); var f=targetClass.getField(p.publicFieldName()); readers[i]=f; params[i]=f.getType();
            // For an int-backed enum field, option j is stored as Integer j, so choosing ordinal 2
            // writes int 2.
            if(p.field()!=null&&p.field().isEnum()){ if(f.getType()==int.class) enumValues[i]=IntStream.range(0,p.field().enumNames().size()).boxed().toArray(); else {
                Object[] constants=f.getType().getEnumConstants(); if(constants==null) throw new NoSuchFieldException(p.publicFieldName());
                // Each option name must match an enum constant ignoring case, otherwise
                // construction fails; the matched constants keep the order of the option names,
                // not the enum's declaration order.
                Object[] values=new Object[p.field().enumNames().size()]; for(int j=0;j<values.length;j++){ String name=p.field().enumName(j); for(Object o:constants) if(((Enum<?>)o).name().equalsIgnoreCase(name)){values[j]=o;break;} if(values[j]==null) throw new NoSuchFieldException(name); }
                enumValues[i]=values; } }
        }
        // The public setConfig method must take exactly the field types, in parameter order.
        setter=targetClass.getMethod("setConfig",params);
    }
    public static void register(String blockId, String simpleClassName, List<Parameter> parameters,
            Map<String,String> aliases, Map<String,List<String>> groups) {
        // For example, "create_flight_control:engine" gives the path "engine" and the id
        // "create_flight_control.engine"; an id without a colon is used whole.
        String path=blockId.contains(":")?blockId.substring(blockId.indexOf(':')+1):blockId;
        String id="create_flight_control."+path;
        try {
            // The class is loaded without running its static initializers; any reflective, linkage
            // or runtime failure is logged and the adapter is skipped.
            Class<?> raw=Class.forName("ace.flight.block."+simpleClassName, false, FlightControlConfigAdapter.class.getClassLoader());
            Class<? extends BlockEntity> owner=raw.asSubclass(BlockEntity.class);
            FlightControlConfigAdapter adapter=new FlightControlConfigAdapter(id, owner, parameters, aliases, groups);
            // When a block entity type is registered under the same path, the adapter is bound to
            // that type; otherwise it is registered generally and selected through matches.
            Optional<BlockEntityType<?>> type=BuiltInRegistries.BLOCK_ENTITY_TYPE.getOptional(
                ResourceLocation.fromNamespaceAndPath("create_flight_control", path));
            if(type.isPresent()) MachineConfigRegistry.registerForType(type.get(), adapter);
            else MachineConfigRegistry.register(adapter);
        } catch(ReflectiveOperationException | LinkageError | RuntimeException ex) {
            LOGGER.warn("AFN Flight Control adapter unavailable for {}: {}", path, ex.toString());
        }
    }
    @Override public String id(){return id;}
    @Override public List<MachineConfigField> fields(){return fields;}
    @Override public boolean matches(BlockEntity target){return targetClass.isInstance(target);}
    @Override public boolean allowsNamedShorthand(){return true;}
    @Override public Map<String,List<String>> shorthandGroups(){return groups;}
    /**
     * Names with no alias are returned unchanged, so unknown fields still reach the unknown-field
     * check.
     */
    @Override public String canonicalFieldId(String field){return aliases.getOrDefault(normalize(field),field);}
    @Override public int maxCommandFields(){return 64;}
    @Override public int maxCommandCodePoints(){return 4096;}
    /**
     * Performs the same read and conversion as apply without writing: conversion errors become
     * BAD_TYPE with their message, and read failures become INTERNAL_ERROR.
     */
    @Override public MachineConfigResult validate(ServerLevel level, BlockEntity target, MachineConfigCommand command){
        MachineConfigResult guard=guard(level,target); if(guard!=null) return guard;
        try{ arguments(target,command); return MachineConfigResult.accepted(id); }
        catch(IllegalArgumentException ex){ return MachineConfigResult.rejected(id,MachineConfigResult.Reason.BAD_TYPE,ex.getMessage()); }
        catch(ReflectiveOperationException ex){ return MachineConfigResult.rejected(id,MachineConfigResult.Reason.INTERNAL_ERROR,"config_read_failed"); }
    }
    @Override public MachineConfigResult apply(ServerLevel level, BlockEntity target, MachineConfigCommand command){
        MachineConfigResult guard=guard(level,target); return guard!=null?guard:applyConfiguration(target,command);
    }
    /**
     * Skips guard, so it can be run on any object of the target class. If the merged arguments
     * equal the current values, setConfig is not called; after the call the fields are read again,
     * so a setter that ignores the values reports unchanged. Failures thrown inside setConfig are
     * unwrapped only for the debug log.
     */
    MachineConfigResult applyConfiguration(Object target, MachineConfigCommand command){
        try{ Object[] before=read(target); Object[] next=arguments(target,command); if(Arrays.equals(before,next)) return MachineConfigResult.unchanged(id); setter.invoke(target,next); Object[] after=read(target); return Arrays.equals(before,after)?MachineConfigResult.unchanged(id):MachineConfigResult.accepted(id);}
        catch(IllegalArgumentException ex){ return MachineConfigResult.rejected(id,MachineConfigResult.Reason.BAD_TYPE,ex.getMessage()); }
        catch(ReflectiveOperationException ex){ Throwable cause=ex instanceof InvocationTargetException t?t.getCause():ex; LOGGER.debug("Flight Control configuration rejected for {}: {}", id, cause.toString()); return MachineConfigResult.rejected(id,MachineConfigResult.Reason.INTERNAL_ERROR,"config_write_failed"); }
    }
    /**
     * Returns an empty map for a non-matching target or any read or cast failure, and does not
     * apply the thread or level guard.
     */
    @Override public Map<String,MachineConfigValue> snapshot(ServerLevel level, BlockEntity target){ if(!matches(target)) return Map.of(); try { return configurationSnapshot(target); } catch(ReflectiveOperationException | RuntimeException ex){ return Map.of(); } }
    /**
     * Enum values are mapped back to their option index; a value absent from the option list, or a
     * parameter without a config field, is omitted. Keys are field ids.
     */
    Map<String,MachineConfigValue> configurationSnapshot(Object target) throws IllegalAccessException { Map<String,MachineConfigValue> out=new LinkedHashMap<>(); for(int i=0;i<readers.length;i++){ var p=parameters.get(i).field(); if(p==null) continue; Object v=readers[i].get(target); MachineConfigValue value=switch(p.type()){ case NUMBER->new MachineConfigValue.NumberValue(((Number)v).longValue()); case DECIMAL->new MachineConfigValue.DecimalValue(((Number)v).doubleValue()); case BOOLEAN->new MachineConfigValue.BooleanValue((Boolean)v); case ENUM->{int o=Arrays.asList(enumValues[i]).indexOf(v); yield o<0?null:new MachineConfigValue.EnumValue(o);} default->null; }; if(value!=null) out.put(p.id(),value); } return Map.copyOf(out); }
    /**
     * The result starts from the current field values, so any parameter not named in the command
     * keeps its value. Every requested name is checked before conversion, so one unknown name
     * rejects the whole command.
     */
    private Object[] arguments(Object target, MachineConfigCommand command) throws IllegalAccessException { if(command==null||command.fields().isEmpty()) throw new IllegalArgumentException("empty_command"); for(String requested:command.fields().keySet()) if(field(requested)==null) throw new IllegalArgumentException("unknown_field:"+requested); Object[] out=read(target); for(int i=0;i<parameters.size();i++){ var parameter=parameters.get(i); var field=parameter.field(); if(field==null){ if(parameter.enableWhenField()!=null&&command.has(parameter.enableWhenField())) out[i]=true; continue; } MachineConfigValue value=command.get(field.id()); if(value!=null) out[i]=convert(i,field,value); } return out; }
    /**
     * Value type and field type must correspond exactly. For example, a NUMBER field with range 0
     * to 10 rejects 12 with invalid_value and the field id. Numbers bound to an int field are
     * narrowed with toIntExact; decimals must also be finite.
     */
    private Object convert(int index, MachineConfigField field, MachineConfigValue value){ if(value instanceof MachineConfigValue.DecimalValue v&&field.type()==MachineConfigField.Type.DECIMAL){ double number=v.value(); if(Double.isFinite(number)&&number>=field.decimalMin()&&number<=field.decimalMax()) return number; } else if(value instanceof MachineConfigValue.NumberValue v&&field.type()==MachineConfigField.Type.NUMBER){ if(v.value()>=field.min()&&v.value()<=field.max()){ if(readers[index].getType()==int.class) return Math.toIntExact(v.value()); return v.value(); } } else if(value instanceof MachineConfigValue.BooleanValue v&&field.type()==MachineConfigField.Type.BOOLEAN) return v.value(); else if(value instanceof MachineConfigValue.EnumValue v&&field.isEnum()&&v.ordinal()>=0&&v.ordinal()<enumValues[index].length) return enumValues[index][v.ordinal()]; throw new IllegalArgumentException("invalid_value:"+field.id()); }
    private Object[] read(Object target) throws IllegalAccessException { Object[] out=new Object[readers.length]; for(int i=0;i<readers.length;i++) out[i]=readers[i].get(target); return out; }
    /**
     * A null result means the call may proceed. A missing, removed, non-matching or other-level
     * target is reported as TARGET_NOT_FOUND, and a call off the server thread as BUSY.
     */
    private MachineConfigResult guard(ServerLevel level, BlockEntity target){ if(level==null||target==null||target.isRemoved()||!matches(target)||!MachineConfigTarget.sameLevel(level,target.getLevel())) return MachineConfigResult.rejected(id,MachineConfigResult.Reason.TARGET_NOT_FOUND,"missing_target"); if(!level.getServer().isSameThread()) return MachineConfigResult.rejected(id,MachineConfigResult.Reason.BUSY,"server_thread_required"); return null; }
    /**
     * Null becomes the empty string, so alias and group lookups never see a null key.
     */
    private static String normalize(String value){return value==null?"":value.trim().toLowerCase(Locale.ROOT);}
}
