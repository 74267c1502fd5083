/*
 * Opens a conversation from a session key, reusing the cached session or creating one named after
 * its group, replays the stored messages with time lines, and loads the GIF list. Sending adds the
 * message to the list, then posts BusEvent 2000. This screen's own bus subscriber takes back 2000
 * events for its session and passes them to keep, which stores the message, updates its row and
 * moves the session up in the shared session list. Picked pictures and files come back as path
 * lists, and each path is sent as a file message.
 */
package com.brivanix.kuaibao.msg;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.localfile.FileActivity;
import com.brivanix.kuaibao.localfile.ResourcesActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.adapter.ItemEventListener;
import app.base.BaseActivity;
import app.base.TaskQueue;
import app.chat.ChatAdapter;
import app.chat.GifListSaver;
import app.chat.MessageInputWatcher;
import app.chat.MessageSender;
import app.chat.PictureAddAdapter;
import app.chat.model.ContentType;
import app.chat.model.Message2;
import app.chat.model.MessageStatus;
import app.chat.model.Session;
import app.chat.model.TextItem;
import app.chat.model.TimeItem;
import app.chat.storage.ChatDatabase;
import app.chat.storage.MessageDao;
import app.event.BusEvent;
import app.event.EventBus;
import app.event.EventSubscriber;
import app.media.cache.ContactRepository;
import app.media.cache.MessageUploader;
import app.media.cache.UserCache;
import app.model.FileMessage;
import app.model.GroupInfo;
import app.net.ApiClient;
import app.util.AppHelper;
import app.util.CategoryUtil;

/**
 * One conversation, named by the extra "uid" (a session key) or "group_id" (a group's). Its
 * messages live in the table of that key; what is sent there is stored, shown, and, for files,
 * uploaded. BusEvent 2000 carries each sent message; this screen keeps it and its session, whose
 * list hears 800 for a new conversation and 801 for a later message.
 */
public class MessageActivity extends BaseActivity implements ItemEventListener {

    /**
     * True once the server has named GIFs to send; the add panel shows them then.
     */
    public static boolean sGifsAvailable;

    public EditText inputText;
    public View sendButton, addButton, addPanel;
    public RecyclerView recyclerView, gifList;
    public ChatAdapter adapter;
    public PictureAddAdapter gifAdapter;
    /**
     * The cached or newly made session; its uid keys the message table, the bus payload and the
     * session list.
     */
    public Session session;

    /**
     * The conversation whose table holds the messages: the session itself.
     */
    public Session contact;
    /**
     * Time of the last time line added, 0 at first, so the first message always gets one.
     */
    public long lastMessageTime;

    /**
     * Slot 0 hears the bus, slot 1 fetches the GIF list.
     */
    public final TaskQueue tasks = new TaskQueue(2);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        String uid = getIntent().getStringExtra("uid");
        // Without "uid", the key is built from "group_id"; the key minus its first character is
        // then tried as a group id when naming a new session.
        if (uid == null) {
            uid = Session.buildKey(getIntent().getStringExtra("group_id"));
        }
        session = UserCache.findSession(uid);
        if (session == null) {
            session = new Session(uid);
            // A session missing from the cache is only created here; it reaches the cache and the
            // session list when keep first runs.
            session.created = System.currentTimeMillis();
            GroupInfo group = ContactRepository.findGroup(uid.substring(1));
            if (group != null) {
                session.name = group.name;
            }
        }
        contact = session;
        ((TextView) findViewById(R.id.title)).setText(session.name);
        findViewById(R.id.back).setOnClickListener(this);
        inputText = findViewById(R.id.input);
        sendButton = findViewById(R.id.send);
        addButton = findViewById(R.id.add);
        addPanel = findViewById(R.id.add_panel);
        sendButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        findViewById(R.id.picture).setOnClickListener(this);
        findViewById(R.id.file).setOnClickListener(this);
        inputText.addTextChangedListener(new MessageInputWatcher(this));

        MessageUploader.getInstance().activity = this;
        adapter = new ChatAdapter(this, uid);
        recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // Stored messages go through addMessage, so they get the same time lines as live ones; the
        // list then opens at its last row.
        for (Message2 message : MessageDao.getItemsAfter(uid, 0)) {
            addMessage(message);
        }
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);

        gifList = findViewById(R.id.gif_list);
        gifList.setLayoutManager(new GridLayoutManager(this, 3));
        gifList.setAdapter(gifAdapter = new PictureAddAdapter(new MessageSender(this)));
        GifListSaver gifSaver = new GifListSaver(this);
        // The GIF fetch result goes to a saver that is also put in slot 1, so clearing the queue
        // reaches it.
        ApiClient.applySchedulers(ApiClient.apiService.fetchGifs()).subscribe(gifSaver);
        tasks.put(1, gifSaver);

        tasks.put(0, new EventSubscriber(true) {
            @Override
            public void onEvent(BusEvent event) {
                // Events with other codes or for other sessions are ignored; a retry from
                // onItemEvent arrives here the same way as a new send.
                if (event.code == 2000 && session.uid.equals(event.payload)) {
                    keep((Message2) event.target);
                }
            }
        });
    }

    /**
     * Stores a message of this conversation, shows its latest state and makes it the session's
     * last message.
     */
    public void keep(Message2 message) {
        // Saved under the session uid, and the row is replaced rather than added, since send
        // already showed the message.
        MessageDao.saveItem(session.uid, message);
        adapter.replaceMessage(message);
        session.message = message;
        session.updated = message.time;
        UserCache.saveSession(session);
        // A session already in the list moves to the front and posts 801; a new one is appended at
        // the end and posts 800.
        if (ContactRepository.sessions.remove(session)) {
            ContactRepository.sessions.add(0, session);
            EventBus.post(new BusEvent(801, session));
        } else {
            ContactRepository.sessions.add(session);
            EventBus.post(new BusEvent(800, session));
        }
    }

    /**
     * Shows a message at the end, after a time line when more than five minutes passed since the
     * last one.
     */
    public void addMessage(Message2 message) {
        // The gap is measured from the last time line, not from the last message: a line at 10:00,
        // none for 10:03, and a new line at 10:06, since 360000 ms exceeds 300000.
        if (message.time - lastMessageTime > 300000L) {
            Message2 timeMessage = new Message2(new TimeItem(message.time));
            timeMessage.time = message.time;
            lastMessageTime = message.time;
            adapter.add(timeMessage);
        }
        adapter.add(message);
    }

    public void send(Message2 message) {
        addMessage(message);
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        // The payload is the session uid, which the subscriber set up in onCreate matches before
        // calling keep.
        EventBus.post(new BusEvent(2000, session.type, message, session.uid));
    }

    /**
     * A picked file goes out as a message of its kind; its row uploads it when first shown.
     */
    public void sendFile(String path) {
        File file = new File(path);
        int category = CategoryUtil.getFileType(file.getName());
        // CategoryUtil codes 1 to 4 map to image, audio, video and app; any other code sends a
        // plain file.
        ContentType type = category == 1 ? ContentType.IMAGE : category == 2 ? ContentType.AUDIO
                : category == 3 ? ContentType.VIDEO : category == 4 ? ContentType.APP : ContentType.FILE;
        FileMessage fileMessage = new FileMessage(type);
        fileMessage.name = file.getName();
        fileMessage.sendPath = path;
        fileMessage.size = file.length();
        Message2 message = fileMessage.buildMessage();
        // Marks the new message's uid on the adapter before the message is shown.
        adapter.selectedUid = message.uid;
        send(message);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.send) {
            String text = inputText.getText().toString();
            // Whitespace-only input sends nothing; otherwise the text is sent untrimmed and the
            // box is cleared.
            if (!text.trim().isEmpty()) {
                Message2 message = Message2.create(ContentType.TEXT);
                message.item = new TextItem(text, ContentType.TEXT);
                send(message);
                inputText.getText().clear();
            }
        } else if (id == R.id.add) {
            // The button toggles the panel, and each opening rereads the GIF table.
            boolean open = addPanel.getVisibility() != View.VISIBLE;
            addPanel.setVisibility(open ? View.VISIBLE : View.GONE);
            if (open) {
                loadGifs();
            }
        } else if (id == R.id.picture || id == R.id.file) {
            // both pickers read the device's storage
            if (AppHelper.requestStoragePermission(this)) {
                // Nothing starts until the permission check returns true; request code 1 means
                // pictures and 2 means files, and onActivityResult uses it to choose the result
                // key.
                startActivityForResult(new Intent(this, id == R.id.picture ? ResourcesActivity.class : FileActivity.class), id == R.id.picture ? 1 : 2);
            }
        } else {
            super.onClick(v);
        }
    }

    /**
     * The stored GIF list, shown once the server has named any.
     */
    public void loadGifs() {
        List<String> urls = new ArrayList<>();
        Cursor cursor = ChatDatabase.getInstance().getReadableDatabase().query("gif", new String[]{"url"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            urls.add(cursor.getString(0));
        }
        cursor.close();
        gifAdapter.setItems(urls);
        // The list is filled either way, but it is shown only once the flag is set.
        gifList.setVisibility(sGifsAvailable ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            // Request 1 reads the picture picker's key and any other request reads the file
            // picker's; each path is sent as its own message, in list order.
            ArrayList<String> paths = data.getStringArrayListExtra(requestCode == 1 ? "preview_result" : "file_select_result");
            if (paths != null) {
                // Hidden only when paths arrived; a cancel leaves the panel as it was.
                addPanel.setVisibility(View.GONE);
                for (String path : paths) {
                    sendFile(path);
                }
            }
        }
    }

    /**
     * Event 6 is a retry of a text or GIF: it goes out again.
     */
    @Override
    public void onItemEvent(int type, int position, Object data) {
        if (type == 6) {
            Message2 message = (Message2) data;
            // Reset to CREATE before being posted again; it is not added to the list a second
            // time, and keep replaces its existing row.
            message.status = MessageStatus.CREATE;
            EventBus.post(new BusEvent(2000, session.type, message, session.uid));
        }
    }

    @Override
    public void onDestroy() {
        tasks.clear();
        super.onDestroy();
    }
}
