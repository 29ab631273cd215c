package remote

class ArticlesRemoteSource private constructor() {
    companion object {
        private val instance = ArticlesRemoteSource()

        fun getInstance(): ArticlesRemoteSource = instance
    }
}
