/*
 * Lists the chats for the configured panic id and fetches them from the server on every resume.
 * The chat service is started when the fragment is created and gets a broadcast when the fragment
 * is destroyed, but only when the host is HomeActivity or ChatActivity. Each successful response
 * is parsed with Gson and a new adapter replaces the old one. The empty-state card shows or hides
 * to match the row count.
 */
package app.chats

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.view.hide
import app.view.show
import com.google.gson.Gson
import com.renvatro.android.AlertaDelta2.R
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication
import com.renvatro.android.smartpanicsNG.domain.model.chat.Chat
import com.renvatro.android.smartpanicsNG.domain.model.chat.ChatListResponse
import com.renvatro.android.smartpanicsNG.features.chat.ChatActivity
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity
import com.renvatro.android.smartpanicsNG.service.impl.ChatService
import network.HttpRequest
import http.RequestCallback
import logging.DebugLogger

class ChatListFragment: Fragment() {

    private val TAG = ChatListFragment::class.java.simpleName

    private lateinit var rootView: View
    private lateinit var backButton: CardView
    private lateinit var noChatsCard: CardView
    private lateinit var recyclerView: RecyclerView
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Starts out empty for the first adapter. loadChats then points this field at the parsed rows,
     * which is why it builds a new adapter instead of updating the old one.
     */
    private var chats = ArrayList<Chat>()

    private fun onBackClicked(view: View)
    {
        parentFragmentManager.popBackStack()
    }

    fun initViews()
    {
        layoutManager = LinearLayoutManager(context)

        backButton = rootView.findViewById<View>(R.id.btnVolver) as CardView
        noChatsCard = rootView.findViewById<View>(R.id.cvNoChats) as CardView

        recyclerView = rootView.findViewById<View>(R.id.rv_chats_list) as RecyclerView

        // Setting an adapter over the empty list right away lets the RecyclerView lay out before
        // any data arrives.
        recyclerView.adapter = ChatListAdapter(this.chats, requireContext(), this.parentFragmentManager)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        // With no back stack entries there is nothing to pop, so the back button is hidden.
        if(this.parentFragmentManager.backStackEntryCount == 0) backButton.visibility = View.GONE

        backButton.setOnClickListener{ onBackClicked(it) }
    }

    fun startChatService() {
        val intent = Intent(requireContext(), ChatService::class.java)

        // From Android O onward the platform expects a service started with startForegroundService
        // to call startForeground within a short time limit.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) requireActivity().startForegroundService(intent)
        else requireActivity().startService(intent)
    }

    fun sendChatServiceBroadcast(){
        // The broadcast carries only the action string and no extras.
        val intent = Intent(ChatService.BROADCAST_ACTION)
        requireActivity().sendBroadcast(intent)
    }

    // Reloads the chat list when hosted by one of the chat-capable activities
    fun refreshOnHostVisible()
    {
        val act = activity
        if (act is HomeActivity || act is ChatActivity) {
            // Calling onResume directly runs super.onResume and then loadChats, which reloads the
            // list without a real lifecycle change.
            onResume()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val act = activity
        // Any other host skips starting the service, and onDestroy applies the same check before
        // sending the broadcast.
        if (act is HomeActivity || act is ChatActivity) {
            startChatService()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
    : View
    {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")
        // The last argument is false because the fragment manager attaches the returned view to
        // its container itself.
        rootView = inflater.inflate(R.layout.fragment_chat_list, container, false)
        // Must come after rootView is assigned, because initViews looks up every view through it.
        initViews()
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        val act = activity
        if (act is HomeActivity || act is ChatActivity) {
            sendChatServiceBroadcast()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume refreshes the list each time the user returns to this
        // fragment.
        loadChats()
    }

    private fun loadChats() {
        val spid = RenvaTroApplication.getReaderConfig().getSmartPanicId()
        val port = RenvaTroApplication.getServerConfig().getPort().toString()
        val ip = "${RenvaTroApplication.getServerConfig().getIp()}:$port"

        // For example, a host of "host", port 8080 and spid 42 give
        // "host:8080/rest/search/getSmartpanicChats?spid=42". No scheme is added here.
        val url = "$ip/rest/search/getSmartpanicChats?spid=$spid"
        val awcc = RenvaTroApplication.getInstance().getAwccToken()

        val request = HttpRequest(url, awcc, object : RequestCallback {
            override fun onResult(result: Boolean, response: String) {
                Log.d(TAG, "result is: $result\nresponse is: $response")
                // When result is false nothing changes, so the list and the empty card stay as
                // they were.
                if(result) {

                    try {
                        val json = Gson()
                        val obj = json.fromJson(response, ChatListResponse::class.java)
                        // If rows is null, the !! throws, the catch below absorbs it, and the list
                        // is left unchanged.
                        chats = obj.rows!!

                        val chatCount = chats.count()
                        // The empty card is shown only when zero rows came back and is hidden for
                        // any other count.
                        if (chatCount.equals(0)) show(noChatsCard) else hide(noChatsCard)

                        // requireView throws if the view has been destroyed before the response
                        // arrives, and the catch below absorbs that as well.
                        val chatCards = requireView().findViewById<RecyclerView>(R.id.rv_chats_list)
                        // If the fragment is detached, context is null, the let block is skipped,
                        // and the adapter is set to null.
                        chatCards.adapter = context?.let { ChatListAdapter(chats, it, parentFragmentManager) }
                    } catch (e: Exception) {
                        // Parsing and view failures are printed and then swallowed, so the user
                        // sees the previous state.
                        e.printStackTrace()
                    }
                }
            }
        })

        val debugLogger = DebugLogger()
        // The URL is logged before the request is executed, so it is recorded even when the
        // request fails.
        debugLogger.log("$TAG - Accounts URL: $url")

        request.execute()
    }

}
