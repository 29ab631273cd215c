/*
 * Names preference entries; PreferenceStoreTest stores each under its storage key.
 */
package preference

enum class PreferenceKey {
    ResourceLanguage,
    ArticlesPage,
    ArticlesSynced,
    ArticlesSyncTime,
}
