/* Stand-in for outside code that no registry serves: com.zlabs.ml.wrapper.api.query.QueryResponse. */
package com.zlabs.ml.wrapper.api.query;

/** QueryResponse. */
public class QueryResponse {
}
