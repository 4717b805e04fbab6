/*
 * Builds an HTML page frame by putting the text of jQuery, the Bootstrap CSS and the Bootstrap JS
 * into a template, then calls renderPage. loadHtmlFrame first tries four copies saved on external
 * storage. If any is missing, it downloads all four with Volley in a fixed chain, where each
 * success enqueues the next request. Each download is saved twice: to a file, which the next
 * call's local check reads, and to PrefsUtil, which the error handlers read back. Every branch
 * ends in exactly one renderPage call, which reads the public content fields this class fills in.
 */
package com.zallatec.xqb.activity;

import android.app.Activity;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zallatec.xqb.listener.HtmlLoadListener;
import com.zallatec.xqb.http.RequestHeaders;
import com.zallatec.xqb.util.FileUtils;
import com.zallatec.xqb.util.LogUtil2;
import com.zallatec.xqb.util.PrefsUtil;
import com.zallatec.xqb.util.VolleyErrorUtil;

import java.util.Map;

public abstract class HtmlBaseActivity extends Activity implements HtmlLoadListener {


    /**
     * Public and fixed when the instance is built, from whatever MainActivity.wwwUrl holds at that
     * moment.
     */
    public String articleInfoUrl =  MainActivity.wwwUrl + "/api/article/getarticleinfo";

    /**
     * Remote sources for the four pieces; each maps to one local path and one prefs key used below
     * (appStyleUrl to html/HtmlBodyFrame.html and key "boorstrap2").
     */
    private String appStyleUrl = MainActivity.apiUrl + "/assets/appstyle.htm";
    private String bootstrapJsUrl = MainActivity.apiUrl + "/assets/js/bootstrap.min.js";
    private String bootstrapCssUrl = MainActivity.apiUrl + "/assets/css/bootstrap.min.css";
    private String jqueryUrl = MainActivity.apiUrl + "/assets/js/jquery.min.js";


    /**
     * Starts as "", holds the raw template after loading, then the merged page by the time
     * renderPage runs; a subclass reading it before loadHtmlFrame finishes sees "" or a partial
     * value.
     */
    public String htmlTemplate = "";
    public String bootstrapCssContent = "";
    public String bootstrapJsContent = "";
    public String jqueryContent = "";



    /**
     * Results arrive asynchronously on the remote path, so callers must not read the content
     * fields right after this returns; wait for renderPage instead.
     */
    public void loadHtmlFrame(){

        FileUtils fileUtils = new FileUtils();
         // The paths here must match the ones the success and error handlers write, or the local
         // check never passes and every call goes remote.
         jqueryContent = FileUtils.readText(fileUtils.externalPath("js/jquery.js"), "utf-8");
         bootstrapCssContent = FileUtils.readText(fileUtils.externalPath("css/boorstrap.css"), "utf-8");
         bootstrapJsContent = FileUtils.readText(fileUtils.externalPath("css/boorstrap.js"), "utf-8");
         htmlTemplate = FileUtils.readText(fileUtils.externalPath("html/HtmlBodyFrame.html"), "utf-8");
        // TextUtils.isEmpty treats null and "" alike. The check is all-or-nothing, so if only the
        // template file is empty, all four pieces are downloaded again, not just the template.
        if(!TextUtils.isEmpty(jqueryContent) &&
                !TextUtils.isEmpty(bootstrapCssContent) &&
                !TextUtils.isEmpty(bootstrapJsContent) &&
                !TextUtils.isEmpty(htmlTemplate)){

            // String.replace swaps every literal occurrence, so a template holding "{$jquery}"
            // twice gets the library text twice; placeholders missing from the template are simply
            // left out.
            htmlTemplate = htmlTemplate.replace("{$jquery}",jqueryContent);
            htmlTemplate = htmlTemplate.replace("{$bootstrapcss}",bootstrapCssContent);
            htmlTemplate = htmlTemplate.replace("{$bootstrapjs}",bootstrapJsContent);

            renderPage();
            LogUtil2.info("getRomoteHtmlFile","读本地文件成功");

        }else{

            LogUtil2.info("getRomoteHtmlFile","开始远程加载...");
            // A new queue is created on each remote load. Only jqueryRequest is added here; the
            // others are added from success callbacks, so at most one request is in flight and the
            // order is always jquery, CSS, JS, template.
            RequestQueue mQueue = Volley.newRequestQueue(HtmlBaseActivity.this);
            StringRequest jqueryRequest = new StringRequest(Request.Method.GET, this.jqueryUrl, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    // Prefs key "boorstrap" holds the jQuery text; the jQuery error handler below
                    // reads this same key back.
                    PrefsUtil.putString(HtmlBaseActivity.this.getApplicationContext(),"boorstrap",response);
                    FileUtils fileUtils = new FileUtils();
                    FileUtils.writeText(fileUtils.externalPath("js/jquery.js"),response,"utf-8");
                    jqueryContent = response;
                    // The next request is built only after this response is stored, so a failure
                    // stops the chain and later pieces are never requested.
                    StringRequest bootstrapCssRequest = new StringRequest(Request.Method.GET, bootstrapCssUrl, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {


                            PrefsUtil.putString(HtmlBaseActivity.this.getApplicationContext(),"boorstrap0",response);
                            FileUtils fileUtils = new FileUtils();
                            FileUtils.writeText(fileUtils.externalPath("css/boorstrap.css"),response,"utf-8");
                            bootstrapCssContent = response;
                            StringRequest bootstrapJsRequest = new StringRequest(Request.Method.GET, bootstrapJsUrl, new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {


                                    PrefsUtil.putString(HtmlBaseActivity.this.getApplicationContext(),"boorstrap1",response);
                                    FileUtils fileUtils = new FileUtils();
                                    FileUtils.writeText(fileUtils.externalPath("css/boorstrap.js"),response,"utf-8");

                                    bootstrapJsContent = response;
                                    // Last link in the chain; by now the three content fields hold
                                    // this run's downloads.
                                    StringRequest htmlFrameRequest = new StringRequest(Request.Method.GET,appStyleUrl,new Response.Listener<String>(){
                                        @Override
                                        public void onResponse(String response) {

                                            PrefsUtil.putString(HtmlBaseActivity.this.getApplicationContext(),"boorstrap2",response);
                                            FileUtils fileUtils = new FileUtils();
                                            FileUtils.writeText(fileUtils.externalPath("html/HtmlBodyFrame.html"),response,"utf-8");

                                            // The raw template is saved before substitution, so
                                            // the file and prefs keep the placeholders and the
                                            // local path can redo the merge next time.
                                            htmlTemplate = response;

                                            LogUtil2.debug("333333333333333333","gooooooooooooooo"+ htmlTemplate);


                                            // The merge runs only here, after every content field
                                            // is set; merging earlier would leave later
                                            // placeholders unfilled.
                                            htmlTemplate = htmlTemplate.replace("{$jquery}",jqueryContent);
                                            htmlTemplate = htmlTemplate.replace("{$bootstrapcss}",bootstrapCssContent);
                                            htmlTemplate = htmlTemplate.replace("{$bootstrapjs}",bootstrapJsContent);
                                            renderPage();
                                        }
                                    },new Response.ErrorListener(){
                                        @Override
                                        public void onErrorResponse(VolleyError error) {

                                            // Only the template failed here, so the three content
                                            // fields keep this run's downloads and only the
                                            // template comes from prefs.
                                            LogUtil2.error("getHtmlBodyFrame","getRomoteHtmlFile getHtmlBodyFrame error"+VolleyErrorUtil.getErrorMessage(error,HtmlBaseActivity.this.getApplicationContext())+"--"+jqueryUrl);

                                            // Defaults to "" if key "boorstrap2" was never saved.
                                            // That "" is then written to the file and rendered, so
                                            // the next loadHtmlFrame fails the local check and
                                            // goes remote again.
                                            String cachedTemplate = PrefsUtil.getString(HtmlBaseActivity.this.getApplicationContext(),"boorstrap2","");
                                            FileUtils fileUtils = new FileUtils();
                                            FileUtils.writeText(fileUtils.externalPath("html/HtmlBodyFrame.html"),cachedTemplate,"utf-8");

                                            htmlTemplate = cachedTemplate;

                                            LogUtil2.debug("333333333333333333","gooooooooooooooo"+ htmlTemplate);


                                            htmlTemplate = htmlTemplate.replace("{$jquery}",jqueryContent);
                                            htmlTemplate = htmlTemplate.replace("{$bootstrapcss}",bootstrapCssContent);
                                            htmlTemplate = htmlTemplate.replace("{$bootstrapjs}",bootstrapJsContent);
                                            renderPage();
                                        }
                                    }){
                                        // Volley calls this when it sends the request; every
                                        // request in the chain carries the same
                                        // RequestHeaders.buildHeaders set.
                                        @Override
                                        public Map<String, String> getHeaders() {
                                            return RequestHeaders.buildHeaders(HtmlBaseActivity.this.getApplicationContext());
                                        }
                                    };
                                    mQueue.add(htmlFrameRequest);


                                }
                            }, new Response.ErrorListener() {
                                // JS failed, so the template is never requested. jQuery and CSS
                                // keep this run's downloads, while JS and the template are both
                                // restored from prefs keys "boorstrap1" and "boorstrap2".
                                @Override
                                public void onErrorResponse(VolleyError error) {

                                    LogUtil2.error("getBootstrapJs","getRomoteHtmlFile getBootstrapJs error"+VolleyErrorUtil.getErrorMessage(error,HtmlBaseActivity.this.getApplicationContext())+"--"+jqueryUrl);
                                    String cachedBootstrapJs = PrefsUtil.getString(HtmlBaseActivity.this.getApplicationContext(),"boorstrap1","");
                                    FileUtils fileUtils = new FileUtils();
                                    // The file is overwritten with the prefs copy, possibly "", so
                                    // the file and prefs agree for the next local check.
                                    FileUtils.writeText(fileUtils.externalPath("css/boorstrap.js"),cachedBootstrapJs,"utf-8");

                                    bootstrapJsContent = cachedBootstrapJs;

                                    String cachedTemplate = PrefsUtil.getString(HtmlBaseActivity.this.getApplicationContext(),"boorstrap2","");
                                    fileUtils = new FileUtils();
                                    FileUtils.writeText(fileUtils.externalPath("html/HtmlBodyFrame.html"),cachedTemplate,"utf-8");

                                    htmlTemplate = cachedTemplate;

                                    LogUtil2.debug("333333333333333333","gooooooooooooooo"+ htmlTemplate);


                                    // Same merge as on success, but built from a mix of fresh and
                                    // cached pieces.
                                    htmlTemplate = htmlTemplate.replace("{$jquery}",jqueryContent);
                                    htmlTemplate = htmlTemplate.replace("{$bootstrapcss}",bootstrapCssContent);
                                    htmlTemplate = htmlTemplate.replace("{$bootstrapjs}",bootstrapJsContent);
                                    renderPage();


                                }
                            }){
                                @Override
                                public Map<String, String> getHeaders() {
                                    return RequestHeaders.buildHeaders(HtmlBaseActivity.this.getApplicationContext());
                                }
                            };
                            mQueue.add(bootstrapJsRequest);
                        }
                    }, new Response.ErrorListener() {
                        // CSS failed, so JS and the template are never requested. Only jQuery is
                        // fresh; CSS, JS and the template come from "boorstrap0", "boorstrap1" and
                        // "boorstrap2", in that order.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LogUtil2.error("getBootstrapCss","getRomoteHtmlFile getBootstrapCss error"+VolleyErrorUtil.getErrorMessage(error,HtmlBaseActivity.this.getApplicationContext())+"--"+jqueryUrl);

                            String cachedBootstrapCss = PrefsUtil.getString(HtmlBaseActivity.this.getApplicationContext(),"boorstrap0","");
                            FileUtils fileUtils = new FileUtils();
                            FileUtils.writeText(fileUtils.externalPath("css/boorstrap.css"),cachedBootstrapCss,"utf-8");

                            bootstrapCssContent = cachedBootstrapCss;

                            String cachedBootstrapJs = PrefsUtil.getString(HtmlBaseActivity.this.getApplicationContext(),"boorstrap1","");
                            fileUtils = new FileUtils();
                            FileUtils.writeText(fileUtils.externalPath("css/boorstrap.js"),cachedBootstrapJs,"utf-8");

                            bootstrapJsContent = cachedBootstrapJs;

                            String cachedTemplate = PrefsUtil.getString(HtmlBaseActivity.this.getApplicationContext(),"boorstrap2","");
                            fileUtils = new FileUtils();
                            FileUtils.writeText(fileUtils.externalPath("html/HtmlBodyFrame.html"),cachedTemplate,"utf-8");

                            htmlTemplate = cachedTemplate;

                            LogUtil2.debug("333333333333333333","gooooooooooooooo"+ htmlTemplate);


                            htmlTemplate = htmlTemplate.replace("{$jquery}",jqueryContent);
                            htmlTemplate = htmlTemplate.replace("{$bootstrapcss}",bootstrapCssContent);
                            htmlTemplate = htmlTemplate.replace("{$bootstrapjs}",bootstrapJsContent);
                            // renderPage runs even when some restored pieces are "", in which case
                            // their placeholders become empty text.
                            renderPage();

                        }
                    }){
                        @Override
                        public Map<String, String> getHeaders() {
                            return RequestHeaders.buildHeaders(HtmlBaseActivity.this.getApplicationContext());
                        }
                    };
                    mQueue.add(bootstrapCssRequest);

                }
                },  new Response.ErrorListener() {
                // The first request failed, so nothing from this run is fresh. All four pieces are
                // restored from prefs and written back to their files, then merged and rendered.
                @Override
                public void onErrorResponse(VolleyError error) {
                    LogUtil2.error("getJqueryJs","getRomoteHtmlFile getJqueryJs error"+VolleyErrorUtil.getErrorMessage(error,HtmlBaseActivity.this.getApplicationContext())+"--"+jqueryUrl);

                    // Reads the key the jQuery success handler writes. On a first run with no
                    // network, every key yields "", so the page renders from an empty template.
                    String cachedJquery = PrefsUtil.getString(HtmlBaseActivity.this.getApplicationContext(),"boorstrap","");
                    FileUtils fileUtils = new FileUtils();
                    FileUtils.writeText(fileUtils.externalPath("js/jquery.js"),cachedJquery,"utf-8");

                    jqueryContent = cachedJquery;

                    String cachedBootstrapCss = PrefsUtil.getString(HtmlBaseActivity.this.getApplicationContext(),"boorstrap0","");
                    fileUtils = new FileUtils();
                    FileUtils.writeText(fileUtils.externalPath("css/boorstrap.css"),cachedBootstrapCss,"utf-8");

                    bootstrapCssContent = cachedBootstrapCss;

                    String cachedBootstrapJs = PrefsUtil.getString(HtmlBaseActivity.this.getApplicationContext(),"boorstrap1","");
                    fileUtils = new FileUtils();
                    FileUtils.writeText(fileUtils.externalPath("css/boorstrap.js"),cachedBootstrapJs,"utf-8");

                    bootstrapJsContent = cachedBootstrapJs;

                    String cachedTemplate = PrefsUtil.getString(HtmlBaseActivity.this.getApplicationContext(),"boorstrap2","");
                    fileUtils = new FileUtils();
                    FileUtils.writeText(fileUtils.externalPath("html/HtmlBodyFrame.html"),cachedTemplate,"utf-8");

                    htmlTemplate = cachedTemplate;

                    LogUtil2.debug("333333333333333333","gooooooooooooooo"+ htmlTemplate);


                    htmlTemplate = htmlTemplate.replace("{$jquery}",jqueryContent);
                    htmlTemplate = htmlTemplate.replace("{$bootstrapcss}",bootstrapCssContent);
                    htmlTemplate = htmlTemplate.replace("{$bootstrapjs}",bootstrapJsContent);
                    renderPage();




                }
            }){
                // Same headers as the later requests, so the whole chain is sent with one
                // consistent header set.
                @Override
                public Map<String, String> getHeaders() {
                    return RequestHeaders.buildHeaders(HtmlBaseActivity.this.getApplicationContext());
                }
            };
            // Starts the chain; loadHtmlFrame returns right after this, before any response
            // arrives.
            mQueue.add(jqueryRequest);
        }

    }

}
