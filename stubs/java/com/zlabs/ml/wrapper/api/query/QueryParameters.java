/* Stand-in for outside code that no registry serves: com.zlabs.ml.wrapper.api.query.QueryParameters. */
package com.zlabs.ml.wrapper.api.query;

/** QueryParameters. */
public class QueryParameters {
}
