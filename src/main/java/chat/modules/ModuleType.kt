/*
 * Pairs an integer module id with a string resource id in a sealed hierarchy, and turns an error
 * result into one of these types. The create extension reads the error code and looks it up only
 * among the types listed for the caller's ModuleGroup. If nothing matches, createDefault returns
 * that group's fallback type. The same code can therefore give different types: 1017 gives
 * ReviewModule under Conversations and KbDefaultModule under KnowledgeBase.
 */
package chat.modules

import com.zoho.livechat.android.R
import ml.MessageBatchResult

sealed class ModuleType(val id: Int, val nameResId: Int) {
    companion object {

        /**
         * Builds a throwaway instance of each candidate to read its id and compares ids in listed
         * order. The first match wins and a new instance of it is returned. For example, errorCode
         * 1065 with ModuleGroup.Messages gives MessageSearchModule, while 1065 under Conversations
         * falls through to ConversationsModule.
         */
        fun MessageBatchResult.ErrorResult.create(module: ModuleGroup): ModuleType {
            // A null code becomes -1. No type listed in any group uses -1, so a null code always
            // ends in the group's default.
            val moduleId = errorCode ?: GeneralModule().id

            return when (module) {
                ModuleGroup.Conversations -> {
                    when (moduleId) {
                        ConversationsListModule().id -> ConversationsListModule()
                        ReviewModule().id -> ReviewModule()
                        VisitorModule().id -> VisitorModule()
                        ArticleModule().id -> ArticleModule()
                        NotificationsModule().id -> NotificationsModule()
                        ChatBotModule().id -> ChatBotModule()
                        SettingsModule().id -> SettingsModule()
                        ProfileModule().id -> ProfileModule()
                        SearchModule().id -> SearchModule()
                        FeedbackModule().id -> FeedbackModule()
                        LeadModule().id -> LeadModule()
                        ReportModule().id -> ReportModule()
                        else -> createDefault(module)
                    }
                }

                ModuleGroup.Messages -> {
                    when (moduleId) {
                        MessagesModule().id -> MessagesModule()
                        MessageSearchModule().id -> MessageSearchModule()
                        MessageReplyModule().id -> MessageReplyModule()
                        else -> createDefault(module)
                    }
                }

                ModuleGroup.KnowledgeBase -> {
                    when (moduleId) {
                        KbArticleModule().id -> KbArticleModule()
                        KbFeedbackModule().id -> KbFeedbackModule()
                        KbDefaultModule().id -> KbDefaultModule()
                        else -> createDefault(module)
                    }
                }

                ModuleGroup.General -> createDefault(module)
            }
        }

        /**
         * Fallback for each group: ConversationsModule, GeneralMessagesModule, ArticlesModule or
         * GeneralModule. The General group always ends up here.
         */
        private fun createDefault(module: ModuleGroup): ModuleType {
            return when (module) {
                ModuleGroup.Conversations -> ConversationsModule()
                ModuleGroup.Messages -> GeneralMessagesModule()
                ModuleGroup.KnowledgeBase -> ArticlesModule()
                ModuleGroup.General -> GeneralModule()
            }
        }
    }

    enum class ModuleGroup {
        Conversations,
        Messages,
        KnowledgeBase,
        General
    }

    class GeneralModule : ModuleType(-1, R.string.module_name_general)

}
