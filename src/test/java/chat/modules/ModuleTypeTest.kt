/*
 * Checks two things about modules. The first is that the `create` extension on an error result
 * picks a module from its error code and group, and falls back to the group's default when the
 * code is null or unlisted. The second is that a module's `nameResId` resolves through the app's
 * string resources. Robolectric supplies a real application context, so the ids can be looked up
 * with `getString`.
 */
package chat.modules

import org.robolectric.RuntimeEnvironment

import chat.modules.ModuleType.Companion.create
import chat.modules.ModuleType.ModuleGroup
import ml.MessageBatchResult.ErrorResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModuleTypeTest {
    @Test
    fun errorCodeGivesTheGroupsModuleOrItsDefault() {
        assertTrue(ErrorResult(6130).create(ModuleGroup.Conversations) is VisitorModule)
        assertTrue(ErrorResult(6130).create(ModuleGroup.Messages) is GeneralMessagesModule)
        assertTrue(ErrorResult(1017).create(ModuleGroup.Conversations) is ReviewModule)
        assertTrue(ErrorResult(1017).create(ModuleGroup.KnowledgeBase) is KbDefaultModule)
        // A null code in KnowledgeBase gives ArticlesModule, which is a different module from the
        // one 1017 gives in that group.
        assertTrue(ErrorResult(null).create(ModuleGroup.KnowledgeBase) is ArticlesModule)
        // 99 is not among the codes paired with Conversations here, so the group's own module
        // comes back.
        assertTrue(ErrorResult(99).create(ModuleGroup.Conversations) is ConversationsModule)
        assertTrue(ErrorResult(6130).create(ModuleGroup.General) is ModuleType.GeneralModule)
    }

    @Test
    fun moduleNameResolvesThroughTheAppResources() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("Visitor", context.getString(VisitorModule().nameResId))
        assertEquals("Knowledge base search", context.getString(KbCategoryModule().nameResId))
        // -1 marks a module without a name resource, so these two are compared as numbers and
        // never passed to `getString`.
        assertEquals(-1, ConversationsListModule().nameResId)
        assertEquals(-1, LeadModule().nameResId)
    }
}
