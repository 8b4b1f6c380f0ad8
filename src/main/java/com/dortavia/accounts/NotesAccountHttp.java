/*
 * Sends one synchronous HTTP call for NotesAccount.request to a base URL taken from a system
 * property, with a built-in fallback. The shared client follows no redirects and allows 8 seconds
 * to connect and 30 for the whole call; a bearer token header is added when given.
 */
package com.dortavia.accounts;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

final class NotesAccountHttp {
  private static final String BASE = System.getProperty("notes.accounts.url",
      "https://accounts-service.example/accounts/api/native/");
  private static final MediaType JSON = MediaType.get("application/json");
  private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
      .followRedirects(false)
      .followSslRedirects(false)
      .connectTimeout(8, TimeUnit.SECONDS)
      .callTimeout(30, TimeUnit.SECONDS)
      .build();

  static Response request(String path, String method, String token, byte[] body)
      throws IOException {
    Request.Builder request = new Request.Builder()
        .url(BASE + path)
        .header("Accept-Encoding", "identity")
        .method(method, body == null ? null : RequestBody.create(body, JSON));
    if (token != null) request.header("Authorization", "Bearer " + token);
    return CLIENT.newCall(request.build()).execute();
  }
}
