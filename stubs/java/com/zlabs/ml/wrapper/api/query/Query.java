/* Stand-in for outside code that no registry serves: com.zlabs.ml.wrapper.api.query.Query. */
package com.zlabs.ml.wrapper.api.query;

/** Query. */
public class Query {
}
