/*
 * Wraps one HttpSolrClient, built either from the Config settings or supplied by the caller, and
 * runs queries through it, turning I/O failures into SolrServerException.
 */
package com.ats.fias.address.fias.tools;

import java.io.IOException;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.response.QueryResponse;

public class SolrService {
  private HttpSolrClient client;

  public SolrService() {
    // Settings missing from the configuration fall back to Config's defaults: an empty URL, zero
    // timeout and connection limits, and false flags.
    client = new HttpSolrClient(Config.getString(Config.SOLR_URL));
    client.setAllowCompression(Config.getBoolean(Config.SOLR_ALLOW_COMPRESSION));
    client.setConnectionTimeout(Config.getInt(Config.SOLR_CONNECTION_TIMEOUT));
    client.setDefaultMaxConnectionsPerHost(Config.getInt(Config.SOLR_MAX_CONNECTION_HOST));
    client.setMaxTotalConnections(Config.getInt(Config.SOLR_MAX_CONNECTION_TOTAL));
    client.setFollowRedirects(Config.getBoolean(Config.SOLR_FOLLOW_REDIRECT));
  }

  public SolrService(HttpSolrClient client) {
    this.client = client;
  }

  public QueryResponse query(SolrQuery query) throws SolrServerException {
    QueryResponse qr = null;

    try {
      qr = getServer().query(query);
    } catch (IOException ex) {
      ex.printStackTrace();
      // Passes ex.getCause() rather than ex, so the new exception carries the IOException's own
      // cause, which may be null.
      throw new SolrServerException("IOException on Solr query", ex.getCause());
    }

    return qr;
  }

  public HttpSolrClient getServer() {
    return client;
  }
}
