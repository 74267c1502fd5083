/*
 * Hosts a map child fragment beside one of three swappable group pages, and keeps both in step
 * with events from an app-wide bus. onViewCreated adds the map and wires the title, message, add
 * and map-type views. It shows the current group and registers one subscriber that routes event
 * codes to map markers, the group page, two dashboard pages and the group list. showGroup sets
 * currentGroup, picks a page from the group id, binds members to the map and writes the member
 * count into the title. Actions from child pages arrive through handleEvent, and onDestroyView
 * clears the subscriber and nulls the page fields.
 */
package app.map.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.msg.MessageActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import app.adapter.BaseListAdapter;
import app.calendar.CalendarHelper;
import app.core.AppContext;
import app.core.Logger;
import app.dashboard.AbstractDashboardFragment;
import app.dashboard.DashboardFragment;
import app.dashboard.HomeDashboardFragment;
import app.event.BusEvent;
import app.event.EventSubscriber;
import app.group.GroupPage;
import app.group.GroupListFragment;
import app.base.BaseFragment;
import app.base.ReportHost;
import app.base.TaskQueue;
import app.map.AvatarFragment;
import app.map.MapSettings;
import app.media.cache.ContactRepository;
import app.menu.MenuAdapter;
import app.menu.MenuItemListener;
import app.menu.MenuItems;
import app.menu.MenuPopup;
import app.model.CalendarEvent;
import app.model.AppUsageRecord;
import app.model.GroupInfo;
import app.model.GroupMember;
import app.model.LockState;
import app.model.PlaceRecord;
import app.model.Post;
import app.model.UserProfile;
import app.util2.AppUtils;

import java.util.List;

/**
 * The main fragment that shows a single map and a group page.
 */

public class MapFragment extends BaseFragment implements ReportHost {   
    /**
     * Holds the single bus subscriber that onViewCreated registers under key 0; onDestroyView
     * clears it.
     */
    public final TaskQueue subscriptions;
       
    /**
     * Created in onViewCreated as app.map.MapFragment; several paths cast it back to that type to
     * reach markers, map, waitingUids and mapView.
     */
    public AvatarFragment mapFragment;
    public TextView titleText;
    
    /**
     * Group shown by the map and title; showGroup sets it, and most event handlers dereference it
     * without a null check once showDefaultGroup has run.
     */
    public GroupInfo currentGroup;    
     
    /**
     * Page 1, used for any group id other than "c" and "t"; created lazily in showGroupPage and
     * reused afterwards.
     */
    public GroupPage groupPage;  
    /**
     * Page 2, shown for group id "c"; created lazily and reused.
     */
    public AbstractDashboardFragment chatPage;  
    /**
     * Page 3, shown for group id "t"; created lazily and reused.
     */
    public AbstractDashboardFragment tempPage;  
    
    /**
     * Page last committed into R.id.group_info; it is hidden before another page is shown.
     */
    public BaseFragment currentPage;
    
    /**
     * Created on the first title click and reused on later clicks.
     */
    public GroupListFragment groupListFragment;
    
    public View mapTypeButton;
    /**
     * Its top offset is added to forwarded touch events in handleEvent action 300.
     */
    public View groupInfoView;
    
    public View messageButton;
    
    /**
     * Set by the result for request code 10 and re-read from CalendarHelper before each calendar
     * write in events 900 to 902; it also gates calendar cleanup in event 403.
     */
    public boolean calendarGranted;
    /**
     * 0 means nothing is pending; otherwise it holds the page number that showGroupPage was asked
     * for while not resumed, and onResume replays it.
     */
    public int pendingPage;
       
    public MapFragment() {
		subscriptions = new TaskQueue(1);
		
        calendarGranted = false;
		pendingPage = 0;
	}
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 10 sets calendarGranted. An empty grantResults, as from a cancelled
        // request, counts as a denial and also shows the toast.
        switch (requestCode) {
            case 10: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	calendarGranted = true;
                } else {
                	calendarGranted = false;
                	AppUtils.showToast(getString(R.string.write_calendar), Toast.LENGTH_LONG);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_map, container, false);	
		return v;
	}	
	
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		
		// The concrete subclass is required because later casts to app.map.MapFragment depend on
		// it.
		mapFragment = new app.map.MapFragment();
		
		FragmentManager manager = getChildFragmentManager();
		androidx.fragment.app.FragmentTransaction ft = manager.beginTransaction();
		ft.add(R.id.map_view, mapFragment, "map");
    	ft.commit();
		
		titleText = v.findViewById(R.id.group_title);
		titleText.setOnClickListener(this);
		messageButton = v.findViewById(R.id.message);
    	messageButton.setOnClickListener(this);
		v.findViewById(R.id.add).setOnClickListener(this);
		groupInfoView = v.findViewById(R.id.group_info);
		
		mapTypeButton = v.findViewById(R.id.map_type);
		mapTypeButton.setOnClickListener(this);
		
    	// Needs titleText set first, since updateMemberCount writes to it. Because onViewCreated
    	// runs before onResume, showGroupPage normally stores the page in pendingPage here, and
    	// onResume shows it.
    	showDefaultGroup();
    	
		// Each case casts event.target and event.payload to the types it expects, so a payload of
		// another type throws ClassCastException inside the handler.
		subscriptions.put(0, new EventSubscriber(true) {

			@Override
			public void onEvent(BusEvent event) {
				AppContext context = AppContext.instance;
				
				switch (event.code) {
				   // Compares by reference. When the map shows the primary group, the group is
				   // shown again so the page, markers and count are rebuilt.
				   case 7: {
					   GroupInfo primaryGroup = ContactRepository.PRIMARY_GROUP;
					   if (currentGroup == primaryGroup) {
						   currentGroup = null;
						   showGroup(primaryGroup);
					   }
					   break;
				   }
	    		   // Target is a uid. The member scan starts at index 1, so item 0 is never
	    		   // matched, and it stops at the first match to refresh that holder with code
	    		   // 101.
	    		   case 310: {
    				   String uid = (String) event.target;
    				   
	    			   if (chatPage != null) {
	    				   chatPage.notifyUserUpdated(uid);
	    			   }
	    			   if (tempPage != null) {
	    				   tempPage.notifyUserUpdated(uid);
	    			   }
	    			   if (groupPage != null) {
	    				   int count = groupPage.memberAdapter.getItemCount();
		    			   for (int i = 1; i < count; ++i) {
		    				   GroupMember item = (GroupMember) groupPage.memberAdapter.getItem(i);
		    				   if (uid.equals(item.uid)) {
		    					   groupPage.memberAdapter.notifyHolders(101, i, uid);
		    					   break;
		    				   }
		    			   }
	    			   }
	    			   break;
	    		   }
				   // Only PlaceRecord payloads from members of the current group move anything;
				   // positions from other senders are ignored.
				   case 10: {
					   if (event.payload instanceof PlaceRecord) {
						   String fromUid = (String) event.target;
						   
						   if (currentGroup.indexOfMember(fromUid) != -1) {
							   PlaceRecord place = (PlaceRecord) event.payload;
							   app.map.MapFragment mapFrag = (app.map.MapFragment) mapFragment;
							   Marker marker = mapFrag.markers.get(fromUid);
							   if (marker != null) {
			            		   LatLng latlng = new LatLng(place.latitude, place.longitude);
			            		   
			            		   marker.setPosition(latlng);
			            		   if (marker.isInfoWindowShown()) {
			            			   marker.showInfoWindow();
			            		   }
			            		   // The camera follows only while cameraMoved is false. Setting it
			            		   // here means later positions leave the camera alone for as long
			            		   // as cameraMoved stays true.
			            		   if (!mapFrag.cameraMoved) {
			            			   // Only the first move zooms in.
			            			   if (mapFrag.initialZoomDone) {
			            				   mapFrag.map.animateCamera(CameraUpdateFactory.newLatLng(latlng));
			            			   } else {
			            				   mapFrag.map.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 15.0f));
			            				   mapFrag.initialZoomDone = true;
			            			   }
			            			   mapFrag.cameraMoved = true;
			            		   }
			            	   } else {
			            		   // With no marker yet, the avatar loads only if the uid was in
			            		   // waitingUids. Removing it means a later position for the same
			            		   // uid does not load it again.
			            		   if (mapFrag.waitingUids.remove(fromUid)) {
		            				   mapFrag.loadAvatar(fromUid);
		            			   }
			            	   }
			            	   // Uses the same id-to-page mapping as showGroup, so the update
			            	   // reaches the page that is currently showing.
			            	   switch (currentGroup.id) {
				            	   case "t" : {
			    					   if (tempPage != null) {
			    						   tempPage.updateDeviceInfo(fromUid, place);
			    					   }
			    					   break;
			    				   }
			    				   case "c": {
			    					   if (chatPage != null) {
			    						   chatPage.updateDeviceInfo(fromUid, place);
			    					   }
			    					   break;
			    				   }
			    				   default: {
			    					   if (groupPage != null) {
			    						   groupPage.updateLocation(fromUid, place);
			    					   }
			    					   break;
			    				   }
			            	   }		               
			               }
						   
					   }
					   break;
				   }
				   // Passes the location straight to the group page, with no membership check and
				   // no marker move.
				   case 11: {
	    			   if (groupPage != null) {
	    				   groupPage.updateLocation((String) event.target, (PlaceRecord) event.payload);
	    			   }
	    			   break;
	    		   }
				   // Stores the payload string on the map fragment.
				   case 14: {
    				   mapFragment.country = (String) event.payload;
					   break;
	    		   }
				   case 2051: {
						if (chatPage != null) {
							chatPage.updateUsage((String) event.target, (AppUsageRecord) event.payload);
						}
    				    break;
    			   }
	    		   // The GroupMember built here only serves as an indexOf key, and the stored item
	    		   // at pos is read for canManage. Action 602 is the one handleEvent maps to
	    		   // loadAvatar.
	    		   case 302:
				   case 303: {
					   UserProfile friend = (UserProfile) event.target;
		    		   if (groupPage != null) {
		    			   GroupMember member = new GroupMember(friend.uid, 0);
		    			   int pos = groupPage.memberAdapter.items.indexOf(member);
		    			   if (pos != -1) {
		    				   if (((GroupMember) groupPage.memberAdapter.getItem(pos)).canManage()) {
		    					   groupPage.dispatchEvent(602, 0, friend.uid);
		    				   }
		    				   groupPage.memberAdapter.notifyHolders(100, pos, friend);
		    			   } 
		    		   }
		    		   if (tempPage != null) {
		    			   tempPage.updateProfile(friend);
		    		   }	
	    		   	   if (chatPage != null) {
		    			   chatPage.updateProfile(friend);
		    		   }
					   break;
				   }
				   // 620 adds a Post to both dashboards; 622 removes one using the target and
				   // payload strings.
				   case 620: {
					   if (chatPage != null) {
						   chatPage.addMoment((Post) event.payload);
					   }
					   if (tempPage != null) {
						   tempPage.addMoment((Post) event.payload);
					   }
					   break;
				   }
				   case 622: {
					   if (chatPage != null) {
						   chatPage.removeMoment((String) event.target, (String) event.payload);
					   }
					   if (tempPage != null) {
						   tempPage.removeMoment((String) event.target, (String) event.payload);
					   }
    				   break;
    			   }
    			   // Sends the LockState for the target uid to both dashboards.
    			   case 201: {
    				   if (chatPage != null) {
						   chatPage.updateStatus((String) event.target, (LockState) event.payload);
					   }
					   if (tempPage != null) {
						   tempPage.updateStatus((String) event.target, (LockState) event.payload);
					   }
    				   break;
    			   }
				   // Reloads chat users and refreshes the group list.
				   case 420: {
					   if (chatPage != null) {
						   chatPage.reloadUsers();
					   }
					   if (groupListFragment != null) {
		    			   groupListFragment.refresh();
		    		   }
					   break;
				   }
				   // The member built with 9 is both a lookup key and the source of the uid added
				   // to the chat page. exitGroup runs only when the page shows the event's group
				   // and the uid is absent from its adapter.
				   case 421: {
					   GroupMember member = new GroupMember((String) event.target, 9);
					   
					   if (groupPage != null) {
						   String groupId = (String) event.payload;
						   if (groupPage.group.id.equals(groupId)
								   && groupPage.memberAdapter.items.indexOf(member) == -1) {//we are blocked.
							   groupPage.exitGroup();
						   }
					   }
					   if (groupListFragment != null) {
		    			  groupListFragment.refresh();
		    		   }
					   if (chatPage != null) {
						   chatPage.addUser(member.uid);
					   }
					   updateMemberCount();					   
					   break;
				   }
				   // The map marker is dropped only when chatPage exists and the primary group is
				   // showing.
				   case 422: {
					   if (chatPage != null) {
						   chatPage.removeUser((String) event.target);
						   if (ContactRepository.PRIMARY_GROUP.equals(currentGroup)) {
							   // Only the primary group's map drops the marker of a user removed
							   // from the chat page.
							   mapFragment.removeAvatar((String) event.target);
						   }
					   }
					   if (groupListFragment != null) {
			    			groupListFragment.refresh();
			    	   }
					   updateMemberCount();
					   break;
				   }
				   // Only the count of the group list is refreshed, not its rows.
				   case 430: {
					   if (tempPage != null) {
						   tempPage.reloadUsers();
					   }
					   if (groupListFragment != null) {
			    			groupListFragment.refreshCount();
			    	   }
					   break;
				   }
				   // The title becomes the name followed by the pending count, so a group named
				   // Family with 3 pending members reads "Family(3)", and the plain name shows
				   // when none are pending.
				   case 431: {
					   // The count goes first, so the pending count set below stays in the title.
					   updateMemberCount();
					   if (tempPage != null) {
						   tempPage.addUser((String) event.target);		    
						   if (currentGroup.equals(ContactRepository.SECONDARY_GROUP)) {
							   int size = ContactRepository.pendingMembers.size();
							   if (size > 0) {
								   StringBuilder sb = new StringBuilder();
								   sb.append(currentGroup.name).append("(").append(size).append(")");
								   titleText.setText(sb.toString());
							   } else {
								   titleText.setText(currentGroup.name);
							   }
						   }
					   }
					   if (groupListFragment != null) {
			    			groupListFragment.refreshCount();
			    	   }
					   break;
				   }
				   // Mirrors 422 for the secondary group and the temp page.
				   case 432: {
					   if (tempPage != null) {
						   tempPage.removeUser((String) event.target);
						   if (ContactRepository.SECONDARY_GROUP.equals(currentGroup)) {
							   mapFragment.removeAvatar((String) event.target);
						   }
					   }
					   if (groupListFragment != null) {
			    			groupListFragment.refreshCount();
			    	   }
					   updateMemberCount();
					   break;
				   }
            	   // Adds the member to both the group model and the end of the adapter only when
            	   // it is not already listed; the header is refreshed in either case.
            	   case 410: {
        			   if (groupPage != null) {
        				   GroupInfo group = (GroupInfo) event.target;
        				   GroupMember member = (GroupMember) event.payload;
        				   
        				   if (groupPage.group.equals(group)) {
        					   if (groupPage.memberAdapter.items.indexOf(member) == -1) {
        						   groupPage.group.members.add(member);
        						   int pos = groupPage.memberAdapter.getItemCount();
        						   groupPage.memberAdapter.insert(pos, member);		   
        						   if (member.canManage()) {
        							   groupPage.dispatchEvent(602, 0, member.uid);
        						   }
        					   }
        					   groupPage.refreshHeader();
        				   } 
        			   }
        			   updateMemberCount();
            		   break;
            	   }
            	   // If the removed row was an admin, exitGroup runs before the row goes. Action
            	   // 600 makes handleEvent remove the avatar.
            	   case 411: {
            		   if (groupPage != null) {
            			   GroupInfo group = (GroupInfo) event.target;
            			   GroupMember member = (GroupMember) event.payload;
        				   if (groupPage.group.equals(group)) {
        					   int pos = groupPage.memberAdapter.items.indexOf(member);
        					   if (pos != -1) {
        						   groupPage.group.members.remove(member);
        						   if (((GroupMember) groupPage.memberAdapter.getItem(pos)).isAdmin()) {
        							   groupPage.exitGroup();
        						   }
        						   groupPage.memberAdapter.removeAt(pos);
        						   groupPage.dispatchEvent(600, 0, member.uid);
        						   groupPage.refreshHeader();
        					   }
        				   }
            		   }
            		   updateMemberCount();
        			   break;
	    		   }
            	   // Replaces the member's row only when the page shows that group.
            	   case 412: {
        			   if (groupPage != null) {
        				   GroupInfo group = (GroupInfo) event.target;
        				   GroupMember member = (GroupMember) event.payload;
        				   
        				   if (groupPage.group.equals(group)) {
        					   groupPage.memberAdapter.updateItem(member);
        				   }
        			   }
        			   break;
	    		   }
            	   case 408: {
            		   if (currentGroup.equals(event.target)) {
            			   GroupMember member = (GroupMember) event.payload;
            			   // Members who can manage get their avatar loaded, and the rest lose
            			   // their marker on the map.
            			   if (member.canManage()) {
            				   ((app.map.MapFragment) mapFragment).loadAvatar(member.uid);
            			   } else {
            				   mapFragment.removeAvatar(member.uid);
            			   }
            			   // The adapter is updated only when the group page shows the current
            			   // group.
            			   if (groupPage != null && groupPage.group.equals(currentGroup)) {
            				   groupPage.memberAdapter.updateItem(member);
            			   }
            		   }
            		   break;
            	   }
	    		   // currentGroup is replaced by the event's object. In the list, the title
	    		   // changes only when the renamed group is the selected row.
	    		   case 409 : {
	    			   GroupInfo group = (GroupInfo) event.target;		    				   
	    			   if (currentGroup.equals(group)) {
	    				   currentGroup = group;
	    				   titleText.setText(group.name);
	    				   if (groupPage != null && groupPage.group.equals(group)) {		    							   
	    					   groupPage.group.name = group.name;
	    					   groupPage.refreshHeader();
	    				   }
	    			   }
	    			   if (groupListFragment != null) {
	    				   groupListFragment.groupAdapter.addOrUpdate(group);
	    				   int pos = groupListFragment.groupAdapter.items.indexOf(group);
	    				   if (pos == groupListFragment.groupAdapter.selectedPosition) {
	    					   groupListFragment.titleView.setText(group.name);
	    				   }
	    			   }
	 				   break;
	    		   }
    			   // After the list resets, a home-group view switches to the saved group_id, or
    			   // to the first group when no id is saved or it is not found. With no groups,
    			   // nothing changes.
    			   case 401 : {
        			   if (groupListFragment != null) {
        				   groupListFragment.reset();
        			   }
        			   List<GroupInfo> groups = ContactRepository.groups;
        			   if (groups.size() > 0) {
        				   if (currentGroup == ContactRepository.HOME_GROUP) {
        					   GroupInfo groupInfo = null;
        					   String groupId = AppUtils.getStringPref(getContext(), "pref_app", "group_id", null);
        					   if (groupId != null) {
        						   groupInfo = ContactRepository.findGroup(groupId);
        					   }
        					   if (groupInfo == null) {
        						   groupInfo = groups.get(0);
        					   }
        					   showGroup(groupInfo);
        				   }
        			   }
        			   break;
    			   }
    			   // The group is added and the home placeholder removed, then the last row is
    			   // selected; with 3 rows, index 2. The default group is shown after the list
    			   // update.
    			   case 402 :
    			   case 405 : {
    				   GroupInfo groupInfo = (GroupInfo) event.target;
    				   if (groupListFragment != null && groupListFragment.groupAdapter != null) {
    					   groupListFragment.groupAdapter.addOrUpdate(groupInfo);
    					   //delete home.
    					   groupListFragment.groupAdapter.remove(ContactRepository.HOME_GROUP);
    					   
    					   groupListFragment.selectedIndex = groupListFragment.groupAdapter.getItemCount() - 1;	    					   
    					   groupListFragment.groupAdapter.setSelectedPosition(groupListFragment.selectedIndex);
    					   AppUtils.putStringPref(context.context, "pref_app", "group_id", groupInfo.id);
    					   groupListFragment.titleView.setText(groupInfo.name);
    					   if (groupListFragment.listView != null) {
    						   groupListFragment.listView.scrollToPosition(groupListFragment.selectedIndex);
    					   }		    					   
    				   }
    				   showDefaultGroup();
    				   //save app settings.
    				   AppUtils.putStringPref(context.context, "pref_app", "group_id", groupInfo.id);
    				   break;
    			   }
    			   // When the repository has no groups left, the home placeholder is added before
    			   // removal so the list keeps a row. selectedIndex is set to -1, then re-read
    			   // from the adapter after removal.
    			   case 403 : {
    				   if (event.target instanceof GroupInfo) {
    					   GroupInfo removedGroup = (GroupInfo) event.target;
    					   
    					   if (groupListFragment != null && groupListFragment.groupAdapter != null) {
    						   if (ContactRepository.groups.isEmpty()) {
    							   groupListFragment.groupAdapter.add(ContactRepository.HOME_GROUP);
    						   }
    						   groupListFragment.selectedIndex = -1;
    						   groupListFragment.groupAdapter.remove(removedGroup);
    						   groupListFragment.selectedIndex = groupListFragment.groupAdapter.selectedPosition;
    					   }
    					   if (calendarGranted) {
    						   // Drop the local calendar account of the removed group.
    						   Context activity = getActivity();
    						   // The account name is the CalendarHelper prefix joined with the
    						   // removed group's id, matched together with ACCOUNT_TYPE.
    						   String accountName = CalendarHelper.accountName + removedGroup.id;
    						   activity.getContentResolver().delete(CalendarHelper.CALENDARS_URI,
    								   "((account_name = ?) AND (account_type = ?))",
    								   new String[]{accountName, CalendarHelper.ACCOUNT_TYPE});
    					   }		    							    				   
    					   if (event.target.equals(currentGroup)) {
    						   showDefaultGroup();
    					   }
    				   }
    				   break;
				   }
    			   // The event is written to the calendar only when permission holds, but chat
    			   // holders get code 7 with position -1 either way.
    			   case 900 :
    			   case 901 : {
    				   CalendarEvent ev = (CalendarEvent) event.target;
    				   calendarGranted = CalendarHelper.hasPermission(getActivity());
    				   if (calendarGranted) {
    					   CalendarHelper.addEvent(getActivity(), ev);
    				   }
    				   if (chatPage != null) {
    					   chatPage.adapter.notifyHolders(7, -1, ev);
    				   }
    				   break;
    			   }
    			   // Deletes by current group id and the Long event id in target; chat holders get
    			   // code 8 either way.
    			   case 902 : {
    				   calendarGranted = CalendarHelper.hasPermission(getActivity());
    				   if (calendarGranted) {
    					   CalendarHelper.deleteEvent(getActivity(), currentGroup.id, (Long) event.target);
    				   }
    				   if (chatPage != null) {
    					   long eventId = (Long) event.target;
    					   chatPage.adapter.notifyHolders(8, -1, eventId);
    				   }
    				   break;
    			   }
	    	}
			}  
		});
	}
	
	/**
	 * onViewCreated reassigns the map and views, and pages are created again lazily; titleText,
	 * groupInfoView and mapTypeButton keep their old references.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		subscriptions.clear();
		groupListFragment = null;
		groupPage = null;
		chatPage = null;
		tempPage = null;
		mapFragment = null;
		messageButton = null;
	}
	
	/**
	 * Back is consumed only while the group list is visible; otherwise the base class decides.
	 */
	@Override
    public boolean onBackPressed() {
        // Close the group list when back button pressed.
        if (groupListFragment != null && groupListFragment.isVisible()) {
        	hideGroupList();
        	return true;
        }
        return super.onBackPressed();
    }
	
	/**
	 * Replays a page request deferred while the fragment was not resumed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if (pendingPage != 0) {
			showGroupPage(pendingPage);
		}
	}

	/**
	 * currentGroup must be set first because showGroupPage reads it. The id "c" maps to page 2,
	 * "t" to page 3 and any other id to page 1. The count written last replaces whatever the title
	 * held.
	 */
	public final void showGroup(GroupInfo group) {
		currentGroup = group;
		
		switch (group.id) {
			case "c": {
				showGroupPage(2);
				break;
			}
			case "t": {
				showGroupPage(3);
				break;
			}
			default: {
				showGroupPage(1);
				break;
			}
		}
		
		mapFragment.bindMembers(group);
		
		updateMemberCount();
	}	
	
	/**
	 * pendingPage is cleared before the switch, so an unknown page number commits nothing and
	 * stays dropped. The group page reloads members only when its group changed and its adapter
	 * exists. The message button shows on page 1 only.
	 */
	public final void showGroupPage(int page) {
		if (isResumed()) {
			pendingPage = 0;
			
			BaseFragment fragment = null;
			
			switch (page) {
				case 1 : {
					if (groupPage == null) {
						groupPage = new GroupPage();
					}
					fragment = groupPage;
					
					if (!currentGroup.equals(groupPage.group)) {
						groupPage.group = currentGroup;
						if (groupPage.memberAdapter != null) {
							groupPage.reloadMembers();
						}
					}
					setMessageVisible(true);
					break;
				}			
				case 2 : {
					if (chatPage == null) {
						chatPage = new DashboardFragment();
					}
					fragment = chatPage;
					setMessageVisible(false);
					break;
				}		
				case 3 : {
					if (tempPage == null) {
						tempPage = new HomeDashboardFragment();
					}
					fragment = tempPage;
					setMessageVisible(false);
					break;
				}
			}
			
			if (fragment != null) {
				try {
			        FragmentManager manager = getChildFragmentManager();
			        androidx.fragment.app.FragmentTransaction ft = manager.beginTransaction();
			        // The previous page is hidden and the new one is added into group_info the
			        // first time, then shown on later calls. If the transaction throws, the error
			        // is logged and currentPage keeps its old value.
			        if (currentPage != null && currentPage.isAdded()) {
			        	ft.hide(currentPage);
			        }
			        if (fragment.isAdded()) {
			        	ft.show(fragment);
			        } else {
				        ft.add(R.id.group_info, fragment);
			        }
			        ft.commit();
			        
			        currentPage = fragment;
		        
				} catch (Exception e) {
			    	Logger.debug("MapFragment", "showGroupPage page=" + page, e);
				}
			}
		} else {
			pendingPage = page;
		}
	}
	
	/**
	 * Hides rather than removes, so the list keeps its state and is shown again on the next title
	 * click.
	 */
	public final void hideGroupList() {
		if (groupListFragment != null && groupListFragment.isVisible()) {
			try {
		        FragmentManager manager = getChildFragmentManager();
		        androidx.fragment.app.FragmentTransaction ft = manager.beginTransaction();
		        ft.hide(groupListFragment);
		        ft.commit();
			} catch (Exception e) {
		    	Logger.debug("MapFragment", "hideGroupList", e);
			}
		}
	}
	
	/**
	 * With 4 members the title reads the member string followed by " ( 4 )".
	 */
	public final void updateMemberCount() {
		StringBuilder sb = new StringBuilder();
		sb.append(getString(R.string.member)).append(" ( ").append(currentGroup.members.size()).append(" )");
		
		titleText.setText(sb.toString());
	}
	
	/**
	 * INVISIBLE keeps the button's layout space. Visibility is set only when it actually changes.
	 */
	public final void setMessageVisible(boolean visible) {
		if (visible) {
			if (messageButton.getVisibility() != View.VISIBLE) {
				messageButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (messageButton.getVisibility() == View.VISIBLE) {
				messageButton.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Takes the group from ContactRepository.getCurrentGroup and logs only when logging is
	 * enabled.
	 */
	public final void showDefaultGroup() {
		GroupInfo home = ContactRepository.getCurrentGroup();
		if (Logger.isEnabled()) {
			Logger.debug("MapFragment", "showGroupInfo group=" + home.id);
		}
		
		showGroup(home);
	}
	
	/**
	 * The title click adds the group list into R.id.container once, then shows it on later clicks.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.group_title: {
				try {
			        FragmentManager manager = getChildFragmentManager();
			        androidx.fragment.app.FragmentTransaction ft = manager.beginTransaction();
			        if (groupListFragment == null) {
				        groupListFragment = new GroupListFragment();
			        }
			        if (!groupListFragment.isAdded()) {
				        ft.add(R.id.container, groupListFragment);
			        } else {
			        	ft.show(groupListFragment);
			        }
			        ft.commit();
				} catch (Exception e) {
			    	Logger.debug("MapFragment", "showGroupList", e);
				}
				break;
			}
			case R.id.message: {
				// Opens messages for the current group id.
				startActivity(new Intent(getContext(), MessageActivity.class).putExtra("group_id", currentGroup.id));
				break;
			}
			case R.id.add: {
				// The menu items depend on whether the current user's profile isParent. The right
				// margin is 8 dp in pixels, so density 2.75 gives 22.
				boolean definedCalendar = ContactRepository.getProfile(UserProfile.currentUid).isParent();
				Integer[] items = definedCalendar ? MenuItems.WITH_CALENDAR_ITEMS : MenuItems.WITHOUT_CALENDAR_ITEMS;
						
				float density = getResources().getDisplayMetrics().density;
				int[] margins = new int[] { 0, 0, (int)(density * 8.0f), 0 };
						
				MenuCallback menuCallback = new MenuCallback(this);
				
				MenuPopup menuPopup = new MenuPopup(v.getContext());
				
				MenuItemListener listener = new MenuItemListener(menuPopup, menuCallback);
				BaseListAdapter adapter = new MenuAdapter(listener, R.layout.menu_item2);
				adapter.insertArray(adapter.items.size(), items);
				
				menuPopup.list.setAdapter(adapter);
						
				menuPopup.show(v, Gravity.END, margins);
				
				break;
			}
			// Satellite becomes normal and any other type becomes satellite. The choice is saved
			// to MapSettings and the map_type pref, and applied right away only if the map already
			// exists.
			case R.id.map_type: {
				int mapType = (MapSettings.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_SATELLITE;
				
				MapSettings.mapType = mapType;
				AppUtils.putIntPref(AppContext.instance.context, "pref_app", "map_type", mapType);
				
				GoogleMap map = ((app.map.MapFragment) mapFragment).map;
				if (map != null) {
					map.setMapType(MapSettings.getMapType());
				}
				
				break;
			}
		}
	}

	/**
	 * Handles actions sent from child pages.
	 */
	@Override
	public void handleEvent(int action, int msg, Object obj) {
		 switch (action) {
	    	// Hide group list
        	case 1: {
	        	hideGroupList();
				break;
			}
			case 101: {
				hideGroupList();
				if (obj instanceof GroupInfo) {
					showGroup((GroupInfo) obj);
    			} else if (obj instanceof String) {		    	
    				// A String payload is treated as a uid whose marker the map focuses.
    				mapFragment.focusAvatar((String) obj);
    			}
	    		break;
			}
			// Forwarded unchanged to the group page when it exists.
			case 106:
			case 520:
			case 521: {
				if (groupPage != null) {
					groupPage.handleEvent(action, msg, obj);
				}
				break;
			}
			// 204 and 601 both focus the uid's marker, and 600 removes it.
			case 204: {
				mapFragment.focusAvatar((String) obj);
				break;
			}
			case 600: {
				mapFragment.removeAvatar((String) obj);
				break;
			}
			case 601: {
				mapFragment.focusAvatar((String) obj);
				break;
			}
			case 602: {
				((app.map.MapFragment) mapFragment).loadAvatar((String) obj);
				break;
			}
			// 610 falls back to the default group when the current one is affected; 611 recounts
			// it.
			case 610: {
				if (obj instanceof GroupInfo && currentGroup.equals(obj)) {
					showDefaultGroup();
				}
				break;
			}
			case 611: {
				if (obj instanceof GroupInfo && currentGroup.equals(obj)) {
					updateMemberCount();
				}
				break;
			}
			case 300: {
				// Touches over the map type button click it, the rest go to the map.
				if (obj instanceof MotionEvent) {
					MotionEvent ev = (MotionEvent) obj;
					// Shifts the event down by groupInfoView's top so it can be compared with
					// mapTypeButton's edges; a y of 40 with a top of 600 becomes 640. Outside
					// touches reach mapView with this shift applied.
					ev.offsetLocation(0.0f, groupInfoView.getTop());
					float x = ev.getX();
					float y = ev.getY();
					
					boolean inside = (x >= mapTypeButton.getLeft() && x <= mapTypeButton.getRight() && y >= mapTypeButton.getTop() &&
							y <= mapTypeButton.getBottom());
					
					if (inside) {
						// Only ACTION_DOWN clicks, so one touch toggles the map type once, and the
						// rest of that gesture inside the button is dropped.
						if (ev.getAction() == MotionEvent.ACTION_DOWN) {
							onClick(mapTypeButton);
						}
					} else {
						FrameLayout mapView = ((app.map.MapFragment) mapFragment).mapView;
						
						if (mapView != null) {
							mapView.dispatchTouchEvent(ev);
						}
					}
				}
				break;
			}
			
		}
	}
	
}
