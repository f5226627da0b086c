/*
 * Keeps a pager item's whole state inside the stack's custom-data component under one key: an id,
 * a selected channel, a revision counter and up to 64 channels. Each channel holds board stacks,
 * ringtone settings, quick phrases with optional short mappings and a bounded message history.
 * from parses that state and caches it per stack, matched by the identity of the component object,
 * and save writes a new component and refreshes the cache with a copy. Mutators edit channels in
 * place and call changed to bump the revision; those touching messages or unread counts also call
 * rebuildSummary. toTag and fromTag round-trip everything, with fromTag clamping and
 * deduplicating, and copy, fork, clientView and the visual views are all built on that round trip.
 */
package com.daltedex.pager;

import com.daltedex.AFNItems;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.api.channel.ChannelTextLimits;
import com.daltedex.data.BoardData;
import com.daltedex.item.PortableMapTerminalData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;

public final class PagerData {
    public static final String DATA_KEY="afn_pager";
    public static final int MAX_CHANNELS=64;
    public static final int MAX_MESSAGES_PER_CHANNEL=64;
    /**
     * Cap across all channels together; append evicts the oldest first-stored message of any
     * channel to stay under it, and fromTag hands each channel only the budget left by earlier
     * channels in list order.
     */
    public static final int MAX_TOTAL_MESSAGES=256;
    /**
     * fromTag keeps the long flag on the first ten flagged channels in list order and clears it on
     * any later ones.
     */
    public static final int MAX_LONG_CHANNELS=10;
    public static final int MAX_NAME_LENGTH=64,MAX_PHRASES_PER_CHANNEL=32,MAX_PHRASE_LENGTH=256,MAX_MAPPING_LENGTH=32;
    /**
     * A first channel saved with exactly this name and no default_name key is turned into the
     * numbered default 1 on load; toTag writes default_name whenever a name equals this, so a
     * custom name that matches it is not converted on reload.
     */
    private static final String LEGACY_DEFAULT_CHANNEL_NAME="信道 1";
    public static final int MAX_NBT_BYTES=16*1024*1024;

    /**
     * Delegates to ChannelTextLimits.nbtBudget with a 16 MiB base and a second argument of 320.
     */
    public static long maximumNbtBytes(){
        return ChannelTextLimits.nbtBudget(
            16*1024*1024L,
            320);
    }
    /**
     * Sentinel for an unset id or selection; valid rejects it and toTag omits any field holding
     * it.
     */
    private static final UUID NIL=new UUID(0L,0L);
    /**
     * Keys are held weakly, so entries go when a stack is collected; each value holds only a weak
     * reference to the component it was parsed from, so a collected or replaced component makes
     * the entry stale.
     */
    private static final Map<ItemStack,Cached>CACHE=
        Collections.synchronizedMap(new WeakHashMap<>());

    private UUID id=NIL,selectedId=NIL;
    /**
     * Bumped by changed on every real edit and saturating at Long.MAX_VALUE; fork resets it to
     * zero.
     */
    private long revision;
    /**
     * Together with latestMessage this is derived by rebuildSummary, except in a visual snapshot
     * where both come straight from the tag.
     */
    private int unread;
    private PagerMessage latestMessage;
    /**
     * Marks a summary-only snapshot: toTag then writes no channels and fork refuses it.
     */
    private boolean visualOnly;
    private final ArrayList<Channel>channels=new ArrayList<>();

    /**
     * A null or empty stack yields a fresh empty instance that is not cached.
     */
    public static PagerData from(ItemStack stack){
        if(stack==null||stack.isEmpty())return new PagerData();
        CustomData component=stack.get(DataComponents.CUSTOM_DATA);
        Cached cached=CACHE.get(stack);
        // The returned object is the shared cached instance, not a copy, so callers that mutate it
        // must copy first as ensure does; == on the component means any replaced component, even
        // with equal contents, forces a reparse.
        if(cached!=null&&cached.component().get()==component)return cached.data();
        // A missing component or missing key ends up as an empty compound, which fromTag turns
        // into NIL ids and no channels.
        CompoundTag root=component==null?new CompoundTag():component.copyTag();
        PagerData data=fromTag(root.getCompound(DATA_KEY));
        CACHE.put(stack,new Cached(new WeakReference<>(component),data));
        return data;
    }

    /**
     * Works on a copy so the cached instance is never changed. A stack without a valid id gets a
     * random id and, if it has no channels, one default-named channel numbered 1, and is then
     * saved. A stack that already has an id is not written, and the returned copy is detached, so
     * later edits need their own save.
     */
    public static PagerData ensure(ItemStack stack){
        PagerData data=from(stack).copy();
        if(!valid(data.id)){
            data.id=UUID.randomUUID();
            if(data.channels.isEmpty())data.addChannel("");
            data.save(stack);
        }
        return data;
    }

    /**
     * Other keys in the existing custom data are kept; only this key is replaced. The cache
     * receives a copy, so later edits to this instance do not show through from until saved again.
     */
    public void save(ItemStack stack){
        CustomData component=stack.get(DataComponents.CUSTOM_DATA);
        CompoundTag root=component==null?new CompoundTag():component.copyTag();
        root.put(DATA_KEY,toTag());
        CustomData next=CustomData.of(root);
        stack.set(DataComponents.CUSTOM_DATA,next);
        CACHE.put(stack,new Cached(new WeakReference<>(next),copy()));
    }

    public UUID id(){return id;}
    public List<Channel>channels(){return Collections.unmodifiableList(channels);}
    public UUID selectedId(){return selectedId;}
    public long revision(){return revision;}
    /**
     * With no selected channel this reports true, the same default a new channel has.
     */
    public boolean includeAvatar(){
        Channel selected=channel(selectedId);
        return selected==null||selected.includeAvatar;
    }
    public boolean includeName(){
        Channel selected=channel(selectedId);
        return selected==null||selected.includeName;
    }
    public int unread(){return unread;}
    public boolean visualOnly(){return visualOnly;}
    /**
     * Both setters act on the selected channel and keep the other flag as it is; with no selection
     * configurePreferences returns false and nothing changes.
     */
    public void setIncludeAvatar(boolean value){configurePreferences(selectedId,value,includeName());}
    public void setIncludeName(boolean value){configurePreferences(selectedId,includeAvatar(),value);}

    /**
     * Linear scan; a null or unknown cid matches nothing and yields null.
     */
    public Channel channel(UUID cid){
        for(Channel channel:channels)if(channel.id.equals(cid))return channel;
        return null;
    }

    /**
     * Unknown ids and reselecting the current channel are ignored, so the revision moves only on a
     * real change.
     */
    public void select(UUID cid){
        if(channel(cid)==null||selectedId.equals(cid))return;
        selectedId=cid;
        changed();
    }

    /**
     * Returns null once 64 channels exist. A name that cleans to empty gets the smallest unused
     * default number; index 0 of used collects custom-named channels, and numbers run 1 to 64.
     * With at most 63 existing channels a free number always exists; for example existing numbers
     * 1 and 3 give 2. The new channel becomes selected.
     */
    public UUID addChannel(String rawName){
        if(channels.size()>=MAX_CHANNELS)return null;
        Channel channel=new Channel(UUID.randomUUID(),rawName);
        if(channel.name.isEmpty()){
            boolean[]used=new boolean[MAX_CHANNELS+1];
            for(Channel existing:channels)used[existing.defaultNameNumber]=true;
            int number=1;while(used[number])number++;
            channel.defaultNameNumber=number;
        }
        channels.add(channel);
        selectedId=channel.id;
        changed();
        return channel.id;
    }

    public boolean removeChannel(UUID cid){
        boolean removed=channels.removeIf(channel->channel.id.equals(cid));
        if(!removed)return false;
        // Removing the selected channel moves the selection to the first remaining channel, or NIL
        // when none are left.
        if(selectedId.equals(cid))selectedId=channels.isEmpty()?NIL:channels.getFirst().id;
        // The summary is rebuilt because the removed channel's unread count and messages no longer
        // count.
        changed();rebuildSummary();
        return true;
    }

    public void renameChannel(UUID cid,String rawName){
        Channel channel=channel(cid);
        String name=cleanName(rawName);
        // Skipped only when a custom-named channel already has this cleaned name; a
        // default-numbered channel always becomes custom, and renamed to empty it then shows the
        // unnamed label.
        if(channel==null||(channel.defaultNameNumber==0&&channel.name.equals(name)))return;
        channel.setName(name);
        changed();
    }

    public void markRead(UUID cid){
        Channel channel=channel(cid);
        if(channel==null||channel.unread==0)return;
        channel.unread=0;
        changed();rebuildSummary();
    }

    /**
     * Messages go on the end in call order, not sorted by time. Unread rises only when the flag is
     * set and the message is incoming, capped at 64. After trimming this channel to its newest 64,
     * the global cap evicts one first-stored message at a time from the channel whose first
     * message has the smallest time, ties going to the earlier channel. The new message itself can
     * be evicted if it is its channel's only entry and the oldest.
     */
    public void append(UUID cid,PagerMessage message,boolean unread){
        Channel channel=channel(cid);
        if(channel==null||message==null)return;
        channel.messages.add(message);
        if(unread&&!message.outgoing())channel.unread=Math.min(MAX_MESSAGES_PER_CHANNEL,channel.unread+1);
        while(channel.messages.size()>MAX_MESSAGES_PER_CHANNEL)channel.messages.removeFirst();
        // Trimming may drop incoming messages, so unread is pulled back to the number of incoming
        // messages still stored.
        channel.unread=Math.min(channel.unread,channel.incomingCount());
        int total=channels.stream().mapToInt(c->c.messages.size()).sum();
        while(total>MAX_TOTAL_MESSAGES){
            Channel oldest=null;
            for(Channel candidate:channels)if(!candidate.messages.isEmpty()
                &&(oldest==null||candidate.messages.getFirst().time()<oldest.messages.getFirst().time()))oldest=candidate;
            if(oldest==null)break;
            oldest.messages.removeFirst();
            oldest.unread=Math.min(oldest.unread,oldest.incomingCount());
            total--;
        }
        changed();rebuildSummary();
    }

    public PagerMessage latestMessage(){return latestMessage;}

    /** Removes only stored pager messages; configuration and boards are unaffected. */
    public boolean clearMessages(UUID cid){
        Channel channel=channel(cid);
        if(channel==null)return false;
        if(channel.messages.isEmpty()&&channel.unread==0)return true;
        channel.messages.clear();
        channel.unread=0;
        changed();rebuildSummary();
        return true;
    }

    public boolean configurePreferences(UUID cid,boolean avatar,boolean name){
        Channel channel=channel(cid);
        if(channel==null)return false;
        // Returns true without bumping the revision when both flags already match.
        if(channel.includeAvatar==avatar&&channel.includeName==name)return true;
        channel.includeAvatar=avatar;
        channel.includeName=name;
        changed();
        return true;
    }

    /** Stores the sender avatar used for this channel. */
    public boolean configureAvatar(UUID cid,String avatar){
        Channel channel=channel(cid);
        // Rejects the avatar when PagerMessage.validSenderAvatar fails, and stores it in
        // normalized form, so comparison at the next step uses the normalized value.
        if(channel==null||!PagerMessage.validSenderAvatar(avatar))return false;
        String next=PagerMessage.normalizeSenderAvatar(avatar);
        if(channel.senderAvatar.equals(next))return true;
        channel.senderAvatar=next;
        changed();
        return true;
    }

    /**
     * Delegates with zero loops and an empty disc id.
     */
    public boolean configureRingtone(UUID cid,boolean enabled,int style,int intervalSeconds,int volume){
        return configureRingtone(cid,enabled,style,intervalSeconds,volume,0,"");
    }

    public boolean configureRingtone(UUID cid,boolean enabled,int style,int intervalSeconds,int volume,String disc){
        return configureRingtone(cid,enabled,style,intervalSeconds,volume,0,disc);
    }

    /**
     * Clamps style to 0..3, interval to 1..60 seconds, volume to 0..100 and loops to 0..99; an
     * interval of 0 becomes 1 and a volume of 150 becomes 100. Input that equals the stored state
     * after clamping changes nothing and still returns true.
     */
    public boolean configureRingtone(UUID cid,boolean enabled,int style,int intervalSeconds,int volume,int maxLoops,String disc){
        Channel channel=channel(cid);
        if(channel==null)return false;
        int appliedStyle=Math.max(0,Math.min(Channel.MAX_RINGTONE_STYLE,style));
        int appliedInterval=Math.max(Channel.MIN_RING_INTERVAL_SECONDS,
            Math.min(Channel.MAX_RING_INTERVAL_SECONDS,intervalSeconds));
        int appliedVolume=Math.max(0,Math.min(100,volume));
        int appliedLoops=Math.max(Channel.MIN_RING_LOOPS,Math.min(Channel.MAX_RING_LOOPS,maxLoops));
        String appliedDisc=PagerRingtones.normalizeDiscId(disc);
        if(channel.ringtoneEnabled==enabled&&channel.ringtoneStyle==appliedStyle
            &&channel.ringtoneIntervalSeconds==appliedInterval
            &&channel.ringtoneVolume==appliedVolume
            &&channel.ringtoneMaxLoops==appliedLoops
            &&channel.ringtoneDisc.equals(appliedDisc))return true;
        channel.ringtoneEnabled=enabled;
        channel.ringtoneStyle=appliedStyle;
        channel.ringtoneDisc=appliedDisc;
        channel.ringtoneIntervalSeconds=appliedInterval;
        channel.ringtoneVolume=appliedVolume;
        channel.ringtoneMaxLoops=appliedLoops;
        changed();
        return true;
    }
    /**
     * Each phrase is cleaned and stripped, empties are dropped, and collection stops once 32 are
     * kept. Every mapping is reset to empty, so this counts as unchanged only when the phrases
     * match and all existing mappings are already empty.
     */
    public boolean setPhrases(UUID cid,List<String>phrases){
        Channel channel=channel(cid);
        if(channel==null)return false;
        ArrayList<String>clean=new ArrayList<>();
        if(phrases!=null)for(String phrase:phrases){
            if(clean.size()>=MAX_PHRASES_PER_CHANNEL)break;
            String value=PagerMessage.clean(phrase,MAX_PHRASE_LENGTH,true).strip();
            if(!value.isEmpty())clean.add(value);
        }
        if(channel.phrases.equals(clean)&&channel.phraseMappings.stream().allMatch(String::isEmpty))return true;
        channel.phrases.clear();channel.phrases.addAll(clean);
        channel.phraseMappings.clear();
        for(int index=0;index<clean.size();index++)channel.phraseMappings.add("");
        changed();
        return true;
    }

    /** Replaces one phrase without disturbing the others; index==size appends one new phrase. */
    public boolean setPhrase(UUID cid,int index,String value,String mapping){
        Channel channel=channel(cid);
        if(channel==null||index<0||index>channel.phrases.size()
            ||index>=MAX_PHRASES_PER_CHANNEL||value==null
            ||value.codePointCount(0,value.length())>MAX_PHRASE_LENGTH
            ||!validMapping(mapping))return false;
        String next=PagerMessage.clean(value,MAX_PHRASE_LENGTH,true).strip();
        String nextMapping=normalizeMapping(mapping);
        if(next.isEmpty()||!mappingAvailable(channel,index,nextMapping))return false;
        if(index==channel.phrases.size()){
            channel.phrases.add(next);channel.phraseMappings.add(nextMapping);
        }else{
            if(channel.phrases.get(index).equals(next)&&channel.phraseMapping(index).equals(nextMapping))
                return true;
            channel.phrases.set(index,next);channel.phraseMappings.set(index,nextMapping);
        }
        changed();return true;
    }

    public boolean removePhrase(UUID cid,int index){
        Channel channel=channel(cid);
        if(channel==null||index<0||index>=channel.phrases.size())return false;
        // Both lists lose the same index so phrases and mappings stay aligned.
        channel.phrases.remove(index);channel.phraseMappings.remove(index);changed();
        return true;
    }


    public static String normalizeMapping(String value){
        // Null becomes the empty mapping, meaning none.
        return value==null?"":PagerMessage.clean(value,MAX_MAPPING_LENGTH,false).strip();
    }

    /**
     * A mapping passes only when it is at most 32 code points and cleaning leaves it unchanged, so
     * normalizeMapping on a valid value only strips surrounding whitespace.
     */
    public static boolean validMapping(String value){
        return value!=null&&value.codePointCount(0,value.length())<=MAX_MAPPING_LENGTH
            &&PagerMessage.clean(value,MAX_MAPPING_LENGTH,false).equals(value);
    }

    /**
     * The empty mapping is always available, since many phrases may have none; any other value
     * must not appear on a row other than index. With mappings ["12",""], giving row 1 "12" fails
     * while giving row 0 "12" succeeds.
     */
    public static boolean mappingAvailable(Channel channel,int index,String value){
        if(channel==null||!validMapping(value))return false;
        String normalized=normalizeMapping(value);
        if(normalized.isEmpty())return true;
        for(int row=0;row<channel.phraseMappings.size();row++)
            if(row!=index&&channel.phraseMappings.get(row).equals(normalized))return false;
        return true;
    }

    /**
     * True only for a non-empty string made entirely of ASCII digits.
     */
    public static boolean numericMapping(String value){
        if(value==null||value.isEmpty())return false;
        for(int index=0;index<value.length();index++)
            if(value.charAt(index)<'0'||value.charAt(index)>'9')return false;
        return true;
    }

    /**
     * Total unread sums every channel. latestMessage is chosen only among channels with unread
     * messages, taking each one's last stored incoming message by position; among those the
     * largest time wins, and >= lets a later channel win a tie.
     */
    private void rebuildSummary(){
        unread=0;latestMessage=null;
        for(Channel channel:channels){
            unread+=channel.unread;
            if(channel.unread<=0)continue;
            for(int index=channel.messages.size()-1;index>=0;index--){
                PagerMessage message=channel.messages.get(index);
                if(message.outgoing())continue;
                if(latestMessage==null||message.time()>=latestMessage.time())latestMessage=message;
                break;
            }
        }
    }

    /**
     * Saturates instead of wrapping to a negative value.
     */
    public void changed(){if(revision<Long.MAX_VALUE)revision++;}
    /**
     * A full serialization round trip, so the copy shares no mutable lists and has fromTag's
     * clamping applied again; a visual snapshot copies as a visual snapshot.
     */
    public PagerData copy(){return fromTag(toTag());}

    /** Creates a new pager ID while preserving board slots, channel names, and messages. */
    public PagerData fork(){
        if(visualOnly)throw new IllegalStateException("A visual pager snapshot cannot be copied as configuration");
        CompoundTag tag=toTag();
        tag.putUUID("id",UUID.randomUUID());
        tag.putLong("revision",0L);
        ListTag rows=tag.getList("channels",Tag.TAG_COMPOUND);
        UUID selected=selectedId;
        for(int index=0;index<rows.size();index++){
            CompoundTag row=rows.getCompound(index);
            UUID previous=row.getUUID("id");
            UUID next=UUID.randomUUID();
            row.putUUID("id",next);
            // The copy starts without long signal, transmission state or unread messages.
            row.putBoolean("long",false);
            row.putLong("transmission_revision",0L);
            row.putInt("unread",0);
            if(previous.equals(selected))tag.putUUID("selected",next);
        }
        return fromTag(tag);
    }

    /** Copy for the given player's client, with boards reduced to their configuration view. */
    public PagerData clientView(UUID player){
        PagerData view=copy();
        for(Channel channel:view.channels){
            channel.first=BoardData.configurationView(channel.first,player);
            channel.second=BoardData.configurationView(channel.second,player);
            channel.readable=true;
            channel.writable=true;
        }
        return view;
    }

    /** Summary-only view for cosmetic rendering; message bodies never enter the component. */
    public PagerData visualView(UUID player){return modelView(valid(player)?player:null);}

    /** Summary view without a viewer; channels holding authentication boards are skipped. */
    public PagerData publicVisualView(){return modelView(null);}

    /**
     * The view carries id, revision and the full unread total, including channels skipped below.
     * Its latest message is rebuilt from only id, avatar and time with empty text fields and
     * outgoing false, and it uses the same last-incoming, newest-time-wins choice as
     * rebuildSummary.
     */
    private PagerData modelView(UUID player){
        PagerData view=new PagerData();
        view.id=id;view.revision=revision;view.unread=unread;view.visualOnly=true;
        for(Channel channel:channels){
            if(channel.unread<=0||channel.messages.isEmpty())continue;
            if(player==null&&(AFNItems.isAuthBoard(channel.first)||AFNItems.isAuthBoard(channel.second)))continue;
            for(int index=channel.messages.size()-1;index>=0;index--){
                PagerMessage candidate=channel.messages.get(index);
                if(candidate.outgoing())continue;
                if(view.latestMessage==null||candidate.time()>=view.latestMessage.time())
                    view.latestMessage=new PagerMessage(candidate.id(),candidate.avatar(),"","",candidate.time(),false);
                break;
            }
        }
        return view;
    }

    /**
     * NIL ids are left out. A visual snapshot writes only its summary fields and returns before
     * any channel is written.
     */
    public CompoundTag toTag(){
        CompoundTag tag=new CompoundTag();
        if(valid(id))tag.putUUID("id",id);
        if(valid(selectedId))tag.putUUID("selected",selectedId);
        tag.putLong("revision",revision);
        if(visualOnly){
            tag.putBoolean("visual",true);
            tag.putInt("visual_unread",unread);
            if(latestMessage!=null)tag.put("visual_latest",latestMessage.toTag());
            return tag;
        }
        ListTag channels=new ListTag();
        for(Channel channel:this.channels)channels.add(channel.toTag());
        tag.put("channels",channels);
        return tag;
    }

    /**
     * Top-level avatar and name flags apply only to channels that lack their own flags, and
     * missing keys mean true. The visual branch clamps unread to 0..256 and keeps the latest
     * message only when unread is positive and it is incoming.
     */
    public static PagerData fromTag(CompoundTag tag){
        PagerData data=new PagerData();
        data.id=tag.hasUUID("id")?tag.getUUID("id"):NIL;
        data.selectedId=tag.hasUUID("selected")?tag.getUUID("selected"):NIL;
        data.revision=Math.max(0L,tag.getLong("revision"));
        boolean legacyAvatar=!tag.contains("avatar")||tag.getBoolean("avatar");
        boolean legacyName=!tag.contains("name")||tag.getBoolean("name");
        if(tag.getBoolean("visual")){
            data.visualOnly=true;
            data.unread=Math.max(0,Math.min(MAX_TOTAL_MESSAGES,tag.getInt("visual_unread")));
            if(data.unread>0&&tag.contains("visual_latest",Tag.TAG_COMPOUND)){
                PagerMessage latest=PagerMessage.fromTag(tag.getCompound("visual_latest"));
                if(latest!=null&&!latest.outgoing())data.latestMessage=latest;
            }
            return data;
        }
        ListTag channels=tag.getList("channels",Tag.TAG_COMPOUND);
        HashSet<UUID>ids=new HashSet<>();
        int remaining=MAX_TOTAL_MESSAGES,longChannels=0;
        // Stops at 64 kept channels; rows with a missing, NIL or repeated id are skipped.
        for(int index=0;index<channels.size()&&data.channels.size()<MAX_CHANNELS;index++){
            CompoundTag row=channels.getCompound(index);
            if(!row.hasUUID("id")||!valid(row.getUUID("id"))||!ids.add(row.getUUID("id")))continue;
            // The remaining budget shrinks by each channel's kept messages. If the first four
            // channels hold 64 each, the budget reaches zero and every later channel loads with no
            // messages.
            Channel channel=Channel.fromTag(row,remaining);
            // Only the row at list index 0 is checked, even if that row was skipped.
            if(index==0&&!row.contains("default_name")
                &&channel.name.equals(LEGACY_DEFAULT_CHANNEL_NAME)){
                channel.name="";channel.defaultNameNumber=1;
            }
            // Channel.fromTag already defaulted these to true when absent, so the pager-wide flags
            // override that here.
            if(!row.contains("include_avatar"))channel.includeAvatar=legacyAvatar;
            if(!row.contains("include_name"))channel.includeName=legacyName;
            remaining-=channel.messages.size();
            if(channel.longSignal&&++longChannels>MAX_LONG_CHANNELS)channel.longSignal=false;
            data.channels.add(channel);
        }
        // A selection that names no kept channel falls back to the first channel, or NIL when
        // there are none.
        if(data.channel(data.selectedId)==null)data.selectedId=data.channels.isEmpty()?NIL:data.channels.getFirst().id;
        data.rebuildSummary();
        return data;
    }

    public static boolean valid(UUID uuid){return uuid!=null&&!NIL.equals(uuid);}
    private static String cleanName(String name){
        return PagerMessage.clean(name,MAX_NAME_LENGTH,false).strip();
    }

    /**
     * A positive number gives the translated numbered label; otherwise a blank name gives the
     * translated unnamed label, and any other name is shown literally.
     */
    static Component channelDisplayName(String storedName,int defaultNumber){
        if(defaultNumber>0)return Component.translatable(
            "gui.create_afn.pager.default_channel",defaultNumber);
        return storedName.isBlank()
            ? Component.translatable("gui.create_afn.pager.unnamed_channel")
            : Component.literal(storedName);
    }

    /**
     * Pairs a parsed instance with the component object it came from, so from can detect a
     * replaced component.
     */
    private record Cached(WeakReference<CustomData>component,PagerData data){}

    /**
     * One channel's settings, boards, phrases and messages. It is changed mostly through the
     * owning PagerData, and the public setters on it do not call that object's changed.
     */
    public static final class Channel {
        private final UUID id;private String name;
        /** Positive only for the implicit localized "Channel N" label. */
        private int defaultNameNumber;
        /**
         * Held as single-count board copies via safeBoard; the getters hand out copies.
         */
        private ItemStack first=ItemStack.EMPTY,second=ItemStack.EMPTY;
        /**
         * Built lazily from the two boards and cleared by setBoards.
         */
        private ChannelFrequencyPair frequencyCache;
        private boolean longSignal;
        private int unread;
        private boolean readable=true,writable=true;
        private long transmissionRevision;
        private boolean includeAvatar=true,includeName=true;
        private String senderAvatar="";
        private boolean ringtoneEnabled=true;
        private int ringtoneStyle;
        private String ringtoneDisc="";
        /**
         * Defaults of 2 seconds, volume 55 and zero loops match what fromTag uses when keys are
         * absent.
         */
        private int ringtoneIntervalSeconds=2;
        private int ringtoneVolume=55;
        private int ringtoneMaxLoops;
        /**
         * Parallel to phraseMappings, with the same length and index; an empty mapping means none,
         * and non-empty mappings are unique within the channel.
         */
        private final ArrayList<String>phrases=new ArrayList<>();
        private final ArrayList<String>phraseMappings=new ArrayList<>();
        /**
         * Oldest first in insertion order; trimming removes from the front.
         */
        private final ArrayList<PagerMessage>messages=new ArrayList<>();
        public static final int MAX_RINGTONE_STYLE=3;
        public static final int MIN_RING_INTERVAL_SECONDS=1;
        public static final int MAX_RING_INTERVAL_SECONDS=60;
        public static final int MIN_RING_LOOPS=0;
        public static final int MAX_RING_LOOPS=99;

        private Channel(UUID id,String name){this.id=id;this.name=PagerData.cleanName(name);}
        public UUID id(){return id;}
        public String name(){return name;}
        /** Zero for custom names, or N for the localized "Channel N" label. */
        public int defaultNameNumber(){return defaultNameNumber;}
        public Component displayName(){return channelDisplayName(name,defaultNameNumber);}
        public ItemStack first(){return first.copy();}
        public ItemStack second(){return second.copy();}
        public boolean longSignal(){return longSignal;}
        public int unread(){return unread;}
        public boolean readable(){return readable;}
        public boolean writable(){return writable;}
        public long transmissionRevision(){return transmissionRevision;}
        public boolean includeAvatar(){return includeAvatar;}
        public boolean includeName(){return includeName;}
        public String senderAvatar(){return senderAvatar;}
        public boolean ringtoneEnabled(){return ringtoneEnabled;}
        public int ringtoneStyle(){return ringtoneStyle;}
        public String ringtoneDisc(){return ringtoneDisc;}
        public int ringtoneIntervalSeconds(){return ringtoneIntervalSeconds;}
        public int ringtoneVolume(){return ringtoneVolume;}
        public int ringtoneMaxLoops(){return ringtoneMaxLoops;}
        public List<String>phrases(){return Collections.unmodifiableList(phrases);}
        public List<String>phraseMappings(){return Collections.unmodifiableList(phraseMappings);}
        public String phraseMapping(int index){
            return index>=0&&index<phraseMappings.size()?phraseMappings.get(index):"";
        }
        /**
         * Null or empty gives ""; otherwise an exact match on the stored mapping, with no
         * normalization, returns the phrase of the first matching row or "".
         */
        public String phraseForMapping(String mapping){
            if(mapping==null||mapping.isEmpty())return"";
            int index=phraseMappings.indexOf(mapping);
            return index<0?"":phrases.get(index);
        }
        public List<PagerMessage>messages(){return Collections.unmodifiableList(messages);}
        private int incomingCount(){
            int count=0;for(PagerMessage message:messages)if(!message.outgoing())count++;
            return count;
        }
        public ChannelFrequencyPair frequencies(){
            if(frequencyCache==null)frequencyCache=ChannelFrequencyPair.of(first,second);
            return frequencyCache;
        }

        /**
         * Clears the default number, so even an empty name becomes a custom, unnamed channel.
         */
        public void setName(String renamed){name=PagerData.cleanName(renamed);defaultNameNumber=0;}

        /**
         * Null or non-board stacks become EMPTY and boards are stored with a count of 1; the
         * frequency cache is dropped so frequencies recomputes.
         */
        public void setBoards(ItemStack renamedFirst,ItemStack renamedSecond){
            first=safeBoard(renamedFirst);second=safeBoard(renamedSecond);frequencyCache=null;
        }

        public void setLongSignal(boolean enabled){longSignal=enabled;}
        /**
         * Max keeps the value from ever moving backwards.
         */
        public void setTransmissionRevision(long revision){transmissionRevision=Math.max(transmissionRevision,revision);}

        /**
         * Boards are stored as slot tags rather than item stacks. The sender avatar and disc id
         * are omitted when empty, and fromTag reads them back as empty.
         */
        private CompoundTag toTag(){
            CompoundTag tag=new CompoundTag();
            tag.putUUID("id",id);tag.putString("name",name);
            if(defaultNameNumber>0||name.equals(LEGACY_DEFAULT_CHANNEL_NAME))
                tag.putInt("default_name",defaultNameNumber);
            tag.put("first",PortableMapTerminalData.Slot.fromBoardStack(first).toTag());
            tag.put("second",PortableMapTerminalData.Slot.fromBoardStack(second).toTag());
            tag.putBoolean("long",longSignal);tag.putInt("unread",unread);
            tag.putBoolean("readable",readable);tag.putBoolean("writable",writable);
            tag.putLong("transmission_revision",transmissionRevision);
            tag.putBoolean("include_avatar",includeAvatar);tag.putBoolean("include_name",includeName);
            if(!senderAvatar.isEmpty())tag.putString("sender_avatar",senderAvatar);
            tag.putBoolean("ringtone_enabled",ringtoneEnabled);
            tag.putInt("ringtone_style",ringtoneStyle);
            if(!ringtoneDisc.isEmpty())tag.putString("ringtone_disc",ringtoneDisc);
            tag.putInt("ringtone_interval",ringtoneIntervalSeconds);
            tag.putInt("ringtone_volume",ringtoneVolume);
            tag.putInt("ringtone_max_loops",ringtoneMaxLoops);
            ListTag phraseTags=new ListTag();
            for(String phrase:phrases)phraseTags.add(StringTag.valueOf(phrase));
            tag.put("phrases",phraseTags);
            ListTag mappingTags=new ListTag();
            for(String mapping:phraseMappings)mappingTags.add(StringTag.valueOf(mapping));
            tag.put("phrase_mappings",mappingTags);
            ListTag messageTags=new ListTag();
            for(PagerMessage message:messages)messageTags.add(message.toTag());
            tag.put("messages",messageTags);
            return tag;
        }

        /**
         * The constructor cleans the name, and default_name is read only when that name is empty,
         * clamped to 0..64. Missing boolean keys default to true.
         */
        private static Channel fromTag(CompoundTag tag,int remainingMessages){
            Channel channel=new Channel(tag.getUUID("id"),tag.getString("name"));
            if(channel.name.isEmpty())
                channel.defaultNameNumber=Math.clamp(tag.getInt("default_name"),0,MAX_CHANNELS);
            channel.first=boardFromTag(tag.getCompound("first"));
            channel.second=boardFromTag(tag.getCompound("second"));
            channel.longSignal=tag.getBoolean("long");
            channel.readable=!tag.contains("readable")||tag.getBoolean("readable");
            channel.writable=!tag.contains("writable")||tag.getBoolean("writable");
            channel.transmissionRevision=Math.max(0L,tag.getLong("transmission_revision"));
            channel.includeAvatar=!tag.contains("include_avatar")||tag.getBoolean("include_avatar");
            channel.includeName=!tag.contains("include_name")||tag.getBoolean("include_name");
            channel.senderAvatar=PagerMessage.normalizeSenderAvatar(tag.getString("sender_avatar"));
            channel.ringtoneEnabled=!tag.contains("ringtone_enabled")||tag.getBoolean("ringtone_enabled");
            channel.ringtoneStyle=Math.max(0,Math.min(MAX_RINGTONE_STYLE,tag.getInt("ringtone_style")));
            channel.ringtoneDisc=PagerRingtones.normalizeDiscId(tag.getString("ringtone_disc"));
            channel.ringtoneIntervalSeconds=Math.max(MIN_RING_INTERVAL_SECONDS,Math.min(
                MAX_RING_INTERVAL_SECONDS,tag.contains("ringtone_interval")
                    ?tag.getInt("ringtone_interval"):2));
            channel.ringtoneVolume=Math.max(0,Math.min(100,
                tag.contains("ringtone_volume")?tag.getInt("ringtone_volume"):55));
            channel.ringtoneMaxLoops=Math.max(MIN_RING_LOOPS,Math.min(MAX_RING_LOOPS,
                tag.contains("ringtone_max_loops")?tag.getInt("ringtone_max_loops"):0));
            ListTag phraseTags=tag.getList("phrases",Tag.TAG_STRING);
            ListTag mappingTags=tag.getList("phrase_mappings",Tag.TAG_STRING);
            HashSet<String>mappings=new HashSet<>();
            for(int index=0;index<phraseTags.size()&&channel.phrases.size()<MAX_PHRASES_PER_CHANNEL;index++){
                String phrase=PagerMessage.clean(phraseTags.getString(index),
                    MAX_PHRASE_LENGTH,true).strip();
                if(phrase.isEmpty())continue;
                // Mappings pair with phrases by original index, so an empty phrase that is dropped
                // takes its mapping with it; invalid or repeated mappings become empty, and the
                // first occurrence wins.
                String mapping=index<mappingTags.size()?mappingTags.getString(index):"";
                mapping=validMapping(mapping)?normalizeMapping(mapping):"";
                if(!mapping.isEmpty()&&!mappings.add(mapping))mapping="";
                channel.phrases.add(phrase);channel.phraseMappings.add(mapping);
            }
            ListTag messages=tag.getList("messages",Tag.TAG_COMPOUND);
            // Keeps the newest min(64, remaining) stored entries; 100 entries with 30 remaining
            // start at index 70. Entries that fail to parse are skipped after this window is
            // chosen, so fewer may load.
            int start=Math.max(0,messages.size()-Math.min(MAX_MESSAGES_PER_CHANNEL,Math.max(0,remainingMessages)));
            for(int index=start;index<messages.size();index++){
                PagerMessage message=PagerMessage.fromTag(messages.getCompound(index));
                if(message!=null)channel.messages.add(message);
            }
            // Unread is clamped to the number of incoming messages actually loaded.
            channel.unread=Math.max(0,Math.min(channel.incomingCount(),tag.getInt("unread")));
            return channel;
        }

        /**
         * A missing or absent slot gives EMPTY; otherwise a new auth or plain frequency board item
         * is made according to the slot's authenticated flag, and the stored board data is applied
         * to it.
         */
        private static ItemStack boardFromTag(CompoundTag tag){
            PortableMapTerminalData.Slot slot=PortableMapTerminalData.Slot.fromTag(tag)
                .orElse(PortableMapTerminalData.Slot.empty());
            if(!slot.present())return ItemStack.EMPTY;
            return slot.board().applyTo(new ItemStack(slot.authenticated()
                ?(ItemLike)AFNItems.AUTH_FREQUENCY_BOARD.get():(ItemLike)AFNItems.FREQUENCY_BOARD.get()));
        }
        private static ItemStack safeBoard(ItemStack stack){
            return stack!=null&&AFNItems.isBoard(stack)?stack.copyWithCount(1):ItemStack.EMPTY;
        }
    }
}
