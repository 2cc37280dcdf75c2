/*
 * Carries the parsed body of a chat message: text content plus optional fields for media, buttons,
 * cards, agent transfers, escalation, deflection and web forms. Each field is bound to its wire
 * key by SerializedName. Only content, the visibility flag, localId and timeout start with
 * non-null defaults; every other field starts null. Nearly every mutable property has a private
 * setter, so outside code can read but not reassign it.
 */
package co.lorbemex.android.commons.domain.chat.message

import co.lorbemex.android.commons.domain.Deflection
import co.lorbemex.android.commons.domain.Document
import co.lorbemex.android.commons.domain.Image
import co.lorbemex.android.commons.domain.Video
import co.lorbemex.android.commons.domain.agent.Agent
import co.lorbemex.android.commons.domain.agent.VirtualAgent
import co.lorbemex.android.commons.domain.chat.ContentCard
import co.lorbemex.android.commons.domain.chat.WebForm
import co.lorbemex.android.commons.libs.uson.SerializedName

class ChatMessageContent {
    /**
     * This is a val with an empty-string default, so it has no setter at all.
     */
    @SerializedName("content")
    val content: String = ""

    @SerializedName("title")
    var title: String? = null
        private set

    @SerializedName("event")
    var event: String? = null
        private set

    /**
     * When nothing sets it, the flag reads true rather than null even though the type is nullable.
     */
    @SerializedName("visible")
    val vaToVaSystemMessageVisibility: Boolean? = true

    @SerializedName("type")
    var type: String? = null
        private set

    @SerializedName("image")
    var image: Image? = null
        private set

    @SerializedName("video")
    var video: Video? = null
        private set

    @SerializedName("document")
    var document: Document? = null
        private set

    @SerializedName("media_id")
    var mediaId: Int? = null
        private set

    /**
     * This is an Int that defaults to 0, while the message classes take their local id as a Long.
     */
    @SerializedName("local_id")
    var localId = 0
        private set

    @SerializedName("name")
    var name: String? = null
        private set

    /**
     * The nullable backing field is private, so the only public view is memberIdentity below.
     */
    @SerializedName("memberIdentity")
    private var _memberIdentity: String? = null
    /**
     * A missing identity is turned into an empty string, so callers never handle null here.
     */
    val memberIdentity: String
        get() = _memberIdentity ?: ""

    @SerializedName("memberName")
    var memberName: String? = null
        private set

    @SerializedName("groupMessageId")
    var groupMessageId: Int? = null
        private set

    @SerializedName("buttons")
    var buttons: List<ChatButtonMessage>? = null
        private set

    @SerializedName("signature")
    var signature: String? = null
        private set

    @SerializedName("reason")
    var reason: String? = null
        private set

    /**
     * This is false unless set otherwise, so a content object without this value reads as not
     * timed out.
     */
    @SerializedName("timeout")
    var timeout = false
        private set

    /**
     * This is kept apart from agent, so a transfer can name both the current agent and the target
     * agent.
     */
    @SerializedName("to_agent")
    var toAgent: Agent? = null
        private set

    @SerializedName("agent")
    var agent: Agent? = null
        private set

    @SerializedName("escalation_id")
    var escalationId: Int? = null
        private set

    @SerializedName("escalation_reason")
    var escalationReason: String? = null
        private set

    @SerializedName("cards")
    var cards: List<ContentCard>? = null
        private set

    @SerializedName("to_virtual_agent")
    var toVirtualAgent: VirtualAgent? = null
        private set

    @SerializedName("deflection")
    var deflection: Deflection? = null
        private set

    @SerializedName("status")
    var status: String? = null
        private set

    @SerializedName("form_title")
    var formTitle: String? = null
        private set

    /**
     * Unlike the other mutable fields, form has a public setter and can be replaced after
     * construction.
     */
    @SerializedName("form")
    var form: WebForm? = null

    @SerializedName("data")
    var data: FormCompleteEventData? = null
        private set
}
