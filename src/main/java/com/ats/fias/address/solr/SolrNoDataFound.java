/*
 * Defines a SolrException subtype for an empty result, whose four constructors each pass their
 * arguments straight to the matching SolrException constructor.
 */
package com.ats.fias.address.solr;

import org.apache.solr.common.SolrException;

public class SolrNoDataFound extends SolrException {


    public SolrNoDataFound(ErrorCode code, String msg) {
        super(code, msg);
    }

    public SolrNoDataFound(ErrorCode code, String msg, Throwable th) {
        super(code, msg, th);
    }

    public SolrNoDataFound(ErrorCode code, Throwable th) {
        super(code, th);
    }

    protected SolrNoDataFound(int code, String msg, Throwable th) {
        super(code, msg, th);
    }
}
