/*
 * Resolves Android data-binding objects for 31 app layouts. getDataBinder turns a layout resource
 * id into a small local number through INTERNAL_LAYOUT_ID_LOOKUP, checks the root view's tag
 * against the expected "layout/<name>_0" string, and constructs the matching binding class.
 * getLayoutId runs the other way, from a tag string through InnerLayoutIdLookup.sKeys to the
 * R.layout id. Unknown layouts and tags give null or 0 rather than an error, and
 * collectDependencies names one further mapper the caller can consult. The R.layout ids, local
 * numbers, switch cases and tag strings must be kept in step whenever a layout is added, renamed
 * or removed.
 */
package com.prilavik.one;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.prilavik.one.databinding.OtherMessageItemBindingImpl;
import com.prilavik.one.databinding.TimestampBindingImpl;
import com.prilavik.one.databinding.EditProfileEntryBindingImpl;
import com.prilavik.one.databinding.AppBarRecyclerBindingImpl;
import com.prilavik.one.databinding.BackendSystemsCredentialsBindingImpl;
import com.prilavik.one.databinding.ProgressListBindingImpl;
import com.prilavik.one.databinding.ChannelSettingsBinding;
import com.prilavik.one.databinding.ActorManagementBinding;
import com.prilavik.one.databinding.ConversationBinding;
import com.prilavik.one.databinding.ChatActorManagementBindingImpl;
import com.prilavik.one.databinding.AuthScreenBindingImpl;
import com.prilavik.one.databinding.PreferencesBinding;
import com.prilavik.one.databinding.ChannelProfileBindingImpl;
import com.prilavik.one.databinding.ToolbarActionBindingImpl;
import com.prilavik.one.databinding.PushSettingsBindingImpl;
import com.prilavik.one.databinding.SearchBinding;
import com.prilavik.one.databinding.FragmentTermsBindingImpl;
import com.prilavik.one.databinding.NcItemBinding;
import com.prilavik.one.databinding.SystemEntryBinding;
import com.prilavik.one.databinding.ToolbarBindingImpl;
import com.prilavik.one.databinding.RecyclerViewBindingImpl;
import com.prilavik.one.databinding.ListRowBindingImpl;
import com.prilavik.one.databinding.ChatActorSelectionBindingImpl;
import com.prilavik.one.databinding.ChatActorWithConversationSelectBindingImpl;
import com.prilavik.one.databinding.ChatActorWithNameBindingImpl;
import com.prilavik.one.databinding.ChatChannelListItemBinding;
import com.prilavik.one.databinding.ChatConversationCreatedByBindingImpl;
import com.prilavik.one.databinding.ChatConversationHeaderBindingImpl;
import com.prilavik.one.databinding.ChatConversationInfoBindingImpl;
import com.prilavik.one.databinding.ChatConversationMessageContentBindingImpl;
import com.prilavik.one.databinding.ChatConversationMessageItemBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

  /**
   * Extends DataBinderMapper so the data-binding runtime can ask it for bindings by layout id or
   * by tag; all state is static and filled in class initializers, so instances hold nothing of
   * their own.
   */
  public class AppDataBinderMapper extends DataBinderMapper {
    /**
     * Local layout numbers run from 1 to 31, one per layout. 0 is kept free because
     * SparseIntArray.get returns 0 for a missing key, and getDataBinder treats 0 as a layout it
     * does not handle. A new layout needs the next number, 32, never 0 or a repeat.
     */
    private final static int LAYOUT_ACTIONBARCHATACTORMANAGEMENT = 1;

    private final static int LAYOUT_ACTIONBARCHATCHANNELSETTINGS = 2;

    private final static int LAYOUT_APPLISTFIELD = 3;

    private final static int LAYOUT_APPLISTFIELDITEM = 4;

    private final static int LAYOUT_CHATACTORSELECTION = 5;

    private final static int LAYOUT_CHATACTORWITHCONVERSATIONSELECT = 6;

    private final static int LAYOUT_CHATACTORWITHNAME = 7;

    private final static int LAYOUT_CHATCHANNELLISTITEM = 8;

    private final static int LAYOUT_CHATCONVERSATIONCREATEDBY = 9;

    private final static int LAYOUT_CHATCONVERSATIONHEADER = 10;

    private final static int LAYOUT_CHATCONVERSATIONINFO = 11;

    private final static int LAYOUT_CHATCONVERSATIONMESSAGECONTENT = 12;

    private final static int LAYOUT_CHATCONVERSATIONMESSAGEITEM = 13;

    private final static int LAYOUT_CHATCONVERSATIONOTHERSMESSAGEITEM = 14;

    private final static int LAYOUT_CHATCONVERSATIONTIMESTAMP = 15;

    private final static int LAYOUT_EDITPROFILEENTRY = 16;

    private final static int LAYOUT_FRAGMENTBACKENDSYSTEMS = 17;

    private final static int LAYOUT_FRAGMENTBACKENDSYSTEMSCREDENTIALS = 18;

    private final static int LAYOUT_FRAGMENTCHANNELLIST = 19;

    private final static int LAYOUT_FRAGMENTCHANNELSETTINGS = 20;

    private final static int LAYOUT_FRAGMENTCHATACTORLIST = 21;

    private final static int LAYOUT_FRAGMENTCONVERSATION = 22;

    private final static int LAYOUT_FRAGMENTCREATEGROUPCONVERSATION = 23;

    private final static int LAYOUT_FRAGMENTPINREGISTER = 24;

    private final static int LAYOUT_FRAGMENTPREFERENCES = 25;

    private final static int LAYOUT_FRAGMENTPROFILE = 26;

    private final static int LAYOUT_FRAGMENTPUSHSETTINGS = 27;

    private final static int LAYOUT_FRAGMENTSEARCH = 28;

    private final static int LAYOUT_FRAGMENTTERMS = 29;

    private final static int LAYOUT_NOTIFICATIONCENTERITEM = 30;

    /**
     * Highest local number, 31, equals the entry count used to size both lookup tables below; a
     * new layout raises both.
     */
    private final static int LAYOUT_PREFERENCESSYSTEMENTRY = 31;

    /**
     * Maps an R.layout resource id to its local number and is read by both getDataBinder
     * overloads; capacity 31 matches the puts in the static block below.
     */
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(31);

    static {
      // Each put pairs one resource id with its constant. A layout missing here is invisible to
      // getDataBinder even if it has a switch case, because the lookup yields 0 and the switch is
      // skipped.
      INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.actionbar_chat_actor_management, LAYOUT_ACTIONBARCHATACTORMANAGEMENT);
      INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.actionbar_chat_channel_settings, LAYOUT_ACTIONBARCHATCHANNELSETTINGS);
      INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.app_list_field, LAYOUT_APPLISTFIELD);
      INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.app_list_field_item, LAYOUT_APPLISTFIELDITEM);
      INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.chat_actor_selection, LAYOUT_CHATACTORSELECTION);
      INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.chat_actor_with_conversation_select, LAYOUT_CHATACTORWITHCONVERSATIONSELECT);
      INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.chat_actor_with_name, LAYOUT_CHATACTORWITHNAME);
      INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.chat_channel_list_item, LAYOUT_CHATCHANNELLISTITEM);
      INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.chat_conversation_created_by, LAYOUT_CHATCONVERSATIONCREATEDBY);
      INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.chat_conversation_header, LAYOUT_CHATCONVERSATIONHEADER);
      INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.chat_conversation_info, LAYOUT_CHATCONVERSATIONINFO);
      INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.chat_conversation_message_content, LAYOUT_CHATCONVERSATIONMESSAGECONTENT);
      INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.chat_conversation_message_item, LAYOUT_CHATCONVERSATIONMESSAGEITEM);
      INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.chat_conversation_others_message_item, LAYOUT_CHATCONVERSATIONOTHERSMESSAGEITEM);
      INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.chat_conversation_timestamp, LAYOUT_CHATCONVERSATIONTIMESTAMP);
      INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.edit_profile_entry, LAYOUT_EDITPROFILEENTRY);
      INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_backend_systems, LAYOUT_FRAGMENTBACKENDSYSTEMS);
      INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_backend_systems_credentials, LAYOUT_FRAGMENTBACKENDSYSTEMSCREDENTIALS);
      INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_channel_list, LAYOUT_FRAGMENTCHANNELLIST);
      INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_channel_settings, LAYOUT_FRAGMENTCHANNELSETTINGS);
      INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_chat_actor_list, LAYOUT_FRAGMENTCHATACTORLIST);
      INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_conversation, LAYOUT_FRAGMENTCONVERSATION);
      INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_create_group_conversation, LAYOUT_FRAGMENTCREATEGROUPCONVERSATION);
      INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_pin_register, LAYOUT_FRAGMENTPINREGISTER);
      INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_preferences, LAYOUT_FRAGMENTPREFERENCES);
      INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_profile, LAYOUT_FRAGMENTPROFILE);
      INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_push_settings, LAYOUT_FRAGMENTPUSHSETTINGS);
      INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_search, LAYOUT_FRAGMENTSEARCH);
      INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_terms, LAYOUT_FRAGMENTTERMS);
      INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.notification_center_item, LAYOUT_NOTIFICATIONCENTERITEM);
      INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.preferences_system_entry, LAYOUT_PREFERENCESSYSTEMENTRY);
    }

    /**
     * Returns the binding for a single root view inflated from layoutId, or null when layoutId is
     * not one of the 31 layouts. Example: R.layout.fragment_search looks up 28, the view's tag
     * must equal layout/fragment_search_0, and a SearchBinding is built from bindingComponent and
     * the view.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
      // SparseIntArray.get gives 0 for an id with no entry, and the next check turns that into the
      // null result at the end of the method.
      int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
      if(localizedLayoutId > 0) {
        // The root view's tag names the layout the view came from. It is read only after layoutId
        // is found in the lookup, so calls for other layouts never touch the view.
        final Object tag = view.getTag();
        if(tag == null) {
          // A missing tag raises a plain RuntimeException, not the IllegalArgumentException used
          // below for a wrong tag, so a catch of IllegalArgumentException does not cover it.
          throw new RuntimeException("view must have a tag");
        }
          // Every value from 1 to 31 has a case, and each case either returns or throws, so no
          // case falls through into the next and the switch needs no default.
          switch(localizedLayoutId) {
            case  LAYOUT_ACTIONBARCHATACTORMANAGEMENT: {
              // The literal is the receiver of equals, so a tag that is not a String, such as an
              // Integer, just fails the match and reaches the throw instead of causing a
              // ClassCastException.
              if("layout/actionbar_chat_actor_management_0".equals(tag)) {
                // Layout actionbar_chat_actor_management is bound by ToolbarActionBindingImpl.
                // Binding class names in this switch often differ from layout names, so read each
                // pairing here rather than inferring it from a name.
                return new ToolbarActionBindingImpl(bindingComponent, view);
              }
              // The message appends the received tag by string concatenation. For example, a view
              // from app_list_field passed with this layout's id reports Received:
              // layout/app_list_field_0.
              throw new IllegalArgumentException("The tag for actionbar_chat_actor_management is invalid. Received: " + tag);
            }
            // This case uses ToolbarBindingImpl, while fragment_terms below uses
            // FragmentTermsBindingImpl. They are separate classes and must not be swapped.
            case  LAYOUT_ACTIONBARCHATCHANNELSETTINGS: {
              if("layout/actionbar_chat_channel_settings_0".equals(tag)) {
                return new ToolbarBindingImpl(bindingComponent, view);
              }
              throw new IllegalArgumentException("The tag for actionbar_chat_channel_settings is invalid. Received: " + tag);
            }
            case  LAYOUT_APPLISTFIELD: {
              if("layout/app_list_field_0".equals(tag)) {
                // app_list_field maps to RecyclerViewBindingImpl and app_list_field_item to
                // ListRowBindingImpl; the two tags differ only by the _item part, and equals
                // compares whole strings, so neither tag matches the other case.
                return new RecyclerViewBindingImpl(bindingComponent, view);
              }
              throw new IllegalArgumentException("The tag for app_list_field is invalid. Received: " + tag);
            }
            case  LAYOUT_APPLISTFIELDITEM: {
              if("layout/app_list_field_item_0".equals(tag)) {
                return new ListRowBindingImpl(bindingComponent, view);
              }
              throw new IllegalArgumentException("The tag for app_list_field_item is invalid. Received: " + tag);
            }
            case  LAYOUT_CHATACTORSELECTION: {
              if("layout/chat_actor_selection_0".equals(tag)) {
                return new ChatActorSelectionBindingImpl(bindingComponent, view);
              }
              throw new IllegalArgumentException("The tag for chat_actor_selection is invalid. Received: " + tag);
            }
            case  LAYOUT_CHATACTORWITHCONVERSATIONSELECT: {
              if("layout/chat_actor_with_conversation_select_0".equals(tag)) {
                return new ChatActorWithConversationSelectBindingImpl(bindingComponent, view);
              }
              throw new IllegalArgumentException("The tag for chat_actor_with_conversation_select is invalid. Received: " + tag);
            }
            case  LAYOUT_CHATACTORWITHNAME: {
              if("layout/chat_actor_with_name_0".equals(tag)) {
                return new ChatActorWithNameBindingImpl(bindingComponent, view);
              }
              throw new IllegalArgumentException("The tag for chat_actor_with_name is invalid. Received: " + tag);
            }
            case  LAYOUT_CHATCHANNELLISTITEM: {
              if("layout/chat_channel_list_item_0".equals(tag)) {
                // ChatChannelListItemBinding has no Impl suffix and is constructed directly, as
                // are ChannelSettingsBinding, ActorManagementBinding, ConversationBinding,
                // PreferencesBinding, SearchBinding, NcItemBinding and SystemEntryBinding further
                // down; each takes the same two arguments as the Impl classes.
                return new ChatChannelListItemBinding(bindingComponent, view);
              }
              throw new IllegalArgumentException("The tag for chat_channel_list_item is invalid. Received: " + tag);
            }
            case  LAYOUT_CHATCONVERSATIONCREATEDBY: {
              if("layout/chat_conversation_created_by_0".equals(tag)) {
                return new ChatConversationCreatedByBindingImpl(bindingComponent, view);
              }
              throw new IllegalArgumentException("The tag for chat_conversation_created_by is invalid. Received: " + tag);
            }
            case  LAYOUT_CHATCONVERSATIONHEADER: {
              if("layout/chat_conversation_header_0".equals(tag)) {
                return new ChatConversationHeaderBindingImpl(bindingComponent, view);
              }
              throw new IllegalArgumentException("The tag for chat_conversation_header is invalid. Received: " + tag);
            }
            case  LAYOUT_CHATCONVERSATIONINFO: {
              if("layout/chat_conversation_info_0".equals(tag)) {
                return new ChatConversationInfoBindingImpl(bindingComponent, view);
              }
              throw new IllegalArgumentException("The tag for chat_conversation_info is invalid. Received: " + tag);
            }
            case  LAYOUT_CHATCONVERSATIONMESSAGECONTENT: {
              if("layout/chat_conversation_message_content_0".equals(tag)) {
                return new ChatConversationMessageContentBindingImpl(bindingComponent, view);
              }
              throw new IllegalArgumentException("The tag for chat_conversation_message_content is invalid. Received: " + tag);
            }
            case  LAYOUT_CHATCONVERSATIONMESSAGEITEM: {
              if("layout/chat_conversation_message_item_0".equals(tag)) {
                return new ChatConversationMessageItemBindingImpl(bindingComponent, view);
              }
              throw new IllegalArgumentException("The tag for chat_conversation_message_item is invalid. Received: " + tag);
            }
            case  LAYOUT_CHATCONVERSATIONOTHERSMESSAGEITEM: {
              if("layout/chat_conversation_others_message_item_0".equals(tag)) {
                // This case and chat_conversation_timestamp, the next one, use
                // OtherMessageItemBindingImpl and TimestampBindingImpl, whose names share little
                // with their layout names.
                return new OtherMessageItemBindingImpl(bindingComponent, view);
              }
              throw new IllegalArgumentException("The tag for chat_conversation_others_message_item is invalid. Received: " + tag);
            }
            case  LAYOUT_CHATCONVERSATIONTIMESTAMP: {
              if("layout/chat_conversation_timestamp_0".equals(tag)) {
                return new TimestampBindingImpl(bindingComponent, view);
              }
              throw new IllegalArgumentException("The tag for chat_conversation_timestamp is invalid. Received: " + tag);
            }
            case  LAYOUT_EDITPROFILEENTRY: {
              if("layout/edit_profile_entry_0".equals(tag)) {
                return new EditProfileEntryBindingImpl(bindingComponent, view);
              }
              throw new IllegalArgumentException("The tag for edit_profile_entry is invalid. Received: " + tag);
            }
            case  LAYOUT_FRAGMENTBACKENDSYSTEMS: {
              if("layout/fragment_backend_systems_0".equals(tag)) {
                // fragment_backend_systems is bound by AppBarRecyclerBindingImpl, and
                // fragment_backend_systems_credentials, next, by
                // BackendSystemsCredentialsBindingImpl. A view of either layout that carries the
                // other's tag fails with IllegalArgumentException.
                return new AppBarRecyclerBindingImpl(bindingComponent, view);
              }
              throw new IllegalArgumentException("The tag for fragment_backend_systems is invalid. Received: " + tag);
            }
            case  LAYOUT_FRAGMENTBACKENDSYSTEMSCREDENTIALS: {
              if("layout/fragment_backend_systems_credentials_0".equals(tag)) {
                return new BackendSystemsCredentialsBindingImpl(bindingComponent, view);
              }
              throw new IllegalArgumentException("The tag for fragment_backend_systems_credentials is invalid. Received: " + tag);
            }
            case  LAYOUT_FRAGMENTCHANNELLIST: {
              if("layout/fragment_channel_list_0".equals(tag)) {
                return new ProgressListBindingImpl(bindingComponent, view);
              }
              throw new IllegalArgumentException("The tag for fragment_channel_list is invalid. Received: " + tag);
            }
            case  LAYOUT_FRAGMENTCHANNELSETTINGS: {
              if("layout/fragment_channel_settings_0".equals(tag)) {
                return new ChannelSettingsBinding(bindingComponent, view);
              }
              throw new IllegalArgumentException("The tag for fragment_channel_settings is invalid. Received: " + tag);
            }
            case  LAYOUT_FRAGMENTCHATACTORLIST: {
              if("layout/fragment_chat_actor_list_0".equals(tag)) {
                // fragment_chat_actor_list gets ActorManagementBinding, while
                // fragment_create_group_conversation below gets ChatActorManagementBindingImpl;
                // the names are close, so confirm which case is meant before changing either.
                return new ActorManagementBinding(bindingComponent, view);
              }
              throw new IllegalArgumentException("The tag for fragment_chat_actor_list is invalid. Received: " + tag);
            }
            case  LAYOUT_FRAGMENTCONVERSATION: {
              if("layout/fragment_conversation_0".equals(tag)) {
                return new ConversationBinding(bindingComponent, view);
              }
              throw new IllegalArgumentException("The tag for fragment_conversation is invalid. Received: " + tag);
            }
            case  LAYOUT_FRAGMENTCREATEGROUPCONVERSATION: {
              if("layout/fragment_create_group_conversation_0".equals(tag)) {
                return new ChatActorManagementBindingImpl(bindingComponent, view);
              }
              throw new IllegalArgumentException("The tag for fragment_create_group_conversation is invalid. Received: " + tag);
            }
            case  LAYOUT_FRAGMENTPINREGISTER: {
              if("layout/fragment_pin_register_0".equals(tag)) {
                // Example: a view from fragment_pin_register tagged layout/fragment_pin_register_0
                // returns an AuthScreenBindingImpl, but the same call with a view tagged
                // layout/fragment_profile_0 throws, and the message names fragment_pin_register.
                return new AuthScreenBindingImpl(bindingComponent, view);
              }
              throw new IllegalArgumentException("The tag for fragment_pin_register is invalid. Received: " + tag);
            }
            case  LAYOUT_FRAGMENTPREFERENCES: {
              if("layout/fragment_preferences_0".equals(tag)) {
                return new PreferencesBinding(bindingComponent, view);
              }
              throw new IllegalArgumentException("The tag for fragment_preferences is invalid. Received: " + tag);
            }
            case  LAYOUT_FRAGMENTPROFILE: {
              if("layout/fragment_profile_0".equals(tag)) {
                // The tag literal here, the message text and the key in InnerLayoutIdLookup.sKeys
                // all spell out fragment_profile. Renaming the layout means editing all three
                // together with the R.layout references, or getDataBinder and getLayoutId will
                // disagree.
                return new ChannelProfileBindingImpl(bindingComponent, view);
              }
              throw new IllegalArgumentException("The tag for fragment_profile is invalid. Received: " + tag);
            }
            case  LAYOUT_FRAGMENTPUSHSETTINGS: {
              if("layout/fragment_push_settings_0".equals(tag)) {
                return new PushSettingsBindingImpl(bindingComponent, view);
              }
              throw new IllegalArgumentException("The tag for fragment_push_settings is invalid. Received: " + tag);
            }
            case  LAYOUT_FRAGMENTSEARCH: {
              if("layout/fragment_search_0".equals(tag)) {
                return new SearchBinding(bindingComponent, view);
              }
              throw new IllegalArgumentException("The tag for fragment_search is invalid. Received: " + tag);
            }
            // FragmentTermsBindingImpl, distinct from the ToolbarBindingImpl used for
            // actionbar_chat_channel_settings.
            case  LAYOUT_FRAGMENTTERMS: {
              if("layout/fragment_terms_0".equals(tag)) {
                return new FragmentTermsBindingImpl(bindingComponent, view);
              }
              throw new IllegalArgumentException("The tag for fragment_terms is invalid. Received: " + tag);
            }
            case  LAYOUT_NOTIFICATIONCENTERITEM: {
              if("layout/notification_center_item_0".equals(tag)) {
                // notification_center_item yields NcItemBinding, and preferences_system_entry, the
                // last case, yields SystemEntryBinding; these are local numbers 30 and 31.
                return new NcItemBinding(bindingComponent, view);
              }
              throw new IllegalArgumentException("The tag for notification_center_item is invalid. Received: " + tag);
            }
            case  LAYOUT_PREFERENCESSYSTEMENTRY: {
              if("layout/preferences_system_entry_0".equals(tag)) {
                return new SystemEntryBinding(bindingComponent, view);
              }
              throw new IllegalArgumentException("The tag for preferences_system_entry is invalid. Received: " + tag);
            }
          }
        }
        // Reached only when the lookup gave 0, because every switch case returns or throws; null
        // tells the caller this mapper has no binding for layoutId.
        return null;
      }

      /**
       * Array form of getDataBinder. It applies the same id lookup and tag check to views[0] but
       * constructs no binding, so the result is null for every input that doesn't throw.
       */
      @Override
      public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // Guards the views[0] read below: a null or empty array returns null before any lookup, so
        // indexing never goes out of bounds.
        if(views == null || views.length == 0) {
          return null;
        }
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if(localizedLayoutId > 0) {
          // Only the first view's tag is checked; tags on views[1] onward are not read.
          final Object tag = views[0].getTag();
          if(tag == null) {
            throw new RuntimeException("view must have a tag");
          }
        }
        return null;
      }

    /**
     * Works in the opposite direction from getDataBinder: given a root tag string, it returns the
     * R.layout id it belongs to. Example: layout/fragment_terms_0 gives R.layout.fragment_terms,
     * but the _1 form of the same tag is not a key.
     */
    @Override
    public int getLayoutId(String tag) {
      // The root tag names the layout; tags not listed below give 0.
      if (tag == null) {
        // The null check returns before the map is touched, so a null tag never causes
        // InnerLayoutIdLookup to load.
        return 0;
      }
      // Reading sKeys is the first use of InnerLayoutIdLookup, so Java runs that class's static
      // block here, on the first non-null call, and not when AppDataBinderMapper loads.
      Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
      // A miss yields a null Integer, which is mapped to 0 before unboxing; unboxing the null
      // directly would throw NullPointerException.
      return tmpVal == null ? 0 : tmpVal;
    }

    @Override
    public String convertBrIdToString(int localId) {
      // The bindings use the BR ids as plain numbers; no names are kept for them.
      return null;
    }

    /**
     * Lists the one other mapper a caller should also consult, so layouts and tags that give null
     * or 0 here can still be resolved there.
     */
    @Override
    public List<DataBinderMapper> collectDependencies() {
      // Sized 1 for the single entry added next.
      ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
      // A new list holding a new mapper instance is built on each call; nothing is cached.
      result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
      return result;
    }

    /**
     * Tag-to-resource-id table for getLayoutId. It maps straight to R.layout ids, not to the local
     * numbers 1 to 31, so its values are the keys of INTERNAL_LAYOUT_ID_LOOKUP.
     */
    private static class InnerLayoutIdLookup {
      /**
       * Initial capacity 31, the number of entries put below; the keys are the exact tag strings
       * the switch in getDataBinder compares against.
       */
      static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(31);

      static {
        // Each key has the form layout/<layout name>_0 and must match its switch case character
        // for character. A key spelled differently makes getLayoutId return 0 for that tag while
        // getDataBinder still accepts it.
        sKeys.put("layout/actionbar_chat_actor_management_0", R.layout.actionbar_chat_actor_management);
        sKeys.put("layout/actionbar_chat_channel_settings_0", R.layout.actionbar_chat_channel_settings);
        sKeys.put("layout/app_list_field_0", R.layout.app_list_field);
        sKeys.put("layout/app_list_field_item_0", R.layout.app_list_field_item);
        sKeys.put("layout/chat_actor_selection_0", R.layout.chat_actor_selection);
        sKeys.put("layout/chat_actor_with_conversation_select_0", R.layout.chat_actor_with_conversation_select);
        sKeys.put("layout/chat_actor_with_name_0", R.layout.chat_actor_with_name);
        sKeys.put("layout/chat_channel_list_item_0", R.layout.chat_channel_list_item);
        sKeys.put("layout/chat_conversation_created_by_0", R.layout.chat_conversation_created_by);
        sKeys.put("layout/chat_conversation_header_0", R.layout.chat_conversation_header);
        sKeys.put("layout/chat_conversation_info_0", R.layout.chat_conversation_info);
        sKeys.put("layout/chat_conversation_message_content_0", R.layout.chat_conversation_message_content);
        sKeys.put("layout/chat_conversation_message_item_0", R.layout.chat_conversation_message_item);
        sKeys.put("layout/chat_conversation_others_message_item_0", R.layout.chat_conversation_others_message_item);
        sKeys.put("layout/chat_conversation_timestamp_0", R.layout.chat_conversation_timestamp);
        sKeys.put("layout/edit_profile_entry_0", R.layout.edit_profile_entry);
        sKeys.put("layout/fragment_backend_systems_0", R.layout.fragment_backend_systems);
        sKeys.put("layout/fragment_backend_systems_credentials_0", R.layout.fragment_backend_systems_credentials);
        sKeys.put("layout/fragment_channel_list_0", R.layout.fragment_channel_list);
        sKeys.put("layout/fragment_channel_settings_0", R.layout.fragment_channel_settings);
        sKeys.put("layout/fragment_chat_actor_list_0", R.layout.fragment_chat_actor_list);
        sKeys.put("layout/fragment_conversation_0", R.layout.fragment_conversation);
        sKeys.put("layout/fragment_create_group_conversation_0", R.layout.fragment_create_group_conversation);
        sKeys.put("layout/fragment_pin_register_0", R.layout.fragment_pin_register);
        sKeys.put("layout/fragment_preferences_0", R.layout.fragment_preferences);
        sKeys.put("layout/fragment_profile_0", R.layout.fragment_profile);
        sKeys.put("layout/fragment_push_settings_0", R.layout.fragment_push_settings);
        sKeys.put("layout/fragment_search_0", R.layout.fragment_search);
        sKeys.put("layout/fragment_terms_0", R.layout.fragment_terms);
        sKeys.put("layout/notification_center_item_0", R.layout.notification_center_item);
        // This is the final entry: sKeys and INTERNAL_LAYOUT_ID_LOOKUP each hold one entry per
        // layout, 31 in all, and a layout added to one must also be added to the other.
        sKeys.put("layout/preferences_system_entry_0", R.layout.preferences_system_entry);
      }
    }
  }
