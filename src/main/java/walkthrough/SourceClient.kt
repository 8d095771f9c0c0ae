package walkthrough

import com.altatix.client.request.NavigationRequest
import com.altatix.client.response.NavigationResponse
import com.altatix.client.response.SourceResponse

/** The editor's side of the code: file text and Go to Definition. */
interface SourceClient {
    /** The text of [path], a workspace-relative or an outside dependency's path. */
    suspend fun readSource(path: String): SourceResponse

    /** The definitions of the name at the request's 0-based position; status "resolved" when found. */
    suspend fun navigate(request: NavigationRequest): NavigationResponse
}
