/*
 * Hides chosen cards on a Talos-rendered "mine" page through two cooperating paths. script
 * rewrites the page's JavaScript once: it points the card loop and the sign-button condition at
 * filtered data fields, and prepends a binder that listens for EVENT. hidden turns the Cfg and
 * Spec visibility settings into the list of card names to drop. track keeps each runtime weakly,
 * and track or refresh schedules publish on the main thread. publish sends the current list as a
 * JSON string through the one void (String, Object) method on each runtime's context, so only
 * runtimes already passed to track receive updates.
 */
package org.welnenix.bgeo

import android.os.Handler
import android.os.Looper
import java.lang.reflect.Method
import java.util.WeakHashMap
import org.json.JSONArray

/** 在“我的”首层模块层过滤百度 Talos 卡片，feature 关闭只发空数组。 */
internal class BaiduMineCards private constructor() {
  companion object {
    /**
     * Event name shared by publish and by the injected binder's b.on and b.off calls, so all three
     * must stay identical.
     */
    const val EVENT: String = "nk.mine.cards.237"
    /**
     * Data key that holds the filtered card list, which the rewritten loop iterates instead of
     * cardList.
     */
    private const val FIELD: String = "__nkMineCards237"
    private const val SIGN_FIELD: String = "__nkMineSign238"
    /**
     * Name of the injected binder function; its presence in a source marks it as already patched.
     */
    private const val BIND: String = "__nkMineBind237"
    /**
     * Matches the attribute exactly as written with backslash-escaped quotes; SIGN_ATTR_PLAIN is
     * the unescaped form.
     */
    private const val SIGN_ATTR_ESCAPED: String =
      "isShowNewSignBtn=\"{{phoneInfo.gk !== \\'0\\' && isCarPlay !== 1}}\""
    private const val SIGN_ATTR_PLAIN: String =
      "isShowNewSignBtn=\"{{phoneInfo.gk !== " + "'0' && isCarPlay !== 1}}\""
    private const val SIGN_AST: String =
      "{name:\"isShowNewSignBtn\",expr:{type:8,operator:76,segs:" +
        "[{type:8,operator:155,segs:[{type:4,paths:[{type:1,value:" +
        "\"phoneInfo\"},{type:1,value:\"gk\"}]},{type:1,value:\"0\"}]}," +
        "{type:8,operator:155,segs:[{type:4,paths:[{type:1,value:" +
        "\"isCarPlay\"}]},{type:2,value:1}]}]}}"

    /**
     * Keys are weak, so tracked runtimes can still be collected; the Boolean value is never read,
     * and every access locks the map.
     */
    private val runtimes: WeakHashMap<Any, Boolean> = WeakHashMap()
    private var handler: Handler? = null
    /**
     * One shared Runnable instance, so removeCallbacks in refresh can cancel publishes that are
     * still pending.
     */
    private val update: Runnable = Runnable { publish() }

    /** 根据百度我的页真实 ID 生成隐藏类型；页面也靠 Talos name 过滤残留卡片。 */
    @JvmStatic
    fun hidden(): List<String> {
      // When the feature is off, the injected list becomes empty, so no card is filtered and the
      // sign gate stays true.
      if (!Spec.mineEnabled()) {
        return emptyList()
      }
      val out = ArrayList<String>()
      hiddenAdd(out, "mine_grid", "common")
      hiddenAdd(out, "mine_car", "car")
      hiddenAdd(out, "mine_voice", "voice", "oldVoice")
      hiddenAdd(out, "mine_carnav", "carLogo")
      hiddenAdd(out, "mine_sport", "sport")
      hiddenAdd(out, "mine_build", "contribution", "ugc")
      hiddenAdd(
        out,
        "mine_ops", "goldCoin", "dxmFinance", "userOperation", "shop",
      )
      hiddenAdd(out, "mine_ad", "gold", "banner")
      hiddenAdd(out, "mine_sign", "sign")
      return out
    }

    private fun hiddenAdd(out: ArrayList<String>, key: String, vararg names: String) {
      // Names are added only when the key is not visible; for example, hiding mine_voice adds both
      // "voice" and "oldVoice".
      if (!Cfg.visible(key, Spec.defaultVisible(key))) {
        out.addAll(names)
      }
    }

    @JvmStatic
    fun track(runtime: Any) {
      synchronized(runtimes) { runtimes[runtime] = true }
      refresh(null)
      // Besides the immediate and 350 ms publishes from refresh, this adds one more publish 1200
      // ms after tracking.
      mainHandler()?.postDelayed(
        { publish() },
        1200L,
      )
    }

    @JvmStatic
    fun refresh(key: String?) {
      // A null key refreshes unconditionally; other keys count only with the mine_ prefix that
      // hidden reads.
      if (key != null && !key.startsWith("mine_")) {
        return
      }
      if (synchronized(runtimes) { runtimes.isEmpty() }) {
        return
      }
      val h = mainHandler() ?: return
      // Clearing first keeps at most two publishes pending, however many refresh calls arrive in a
      // burst.
      h.removeCallbacks(update)
      h.post(update)
      h.postDelayed(update, 350L)
    }

    @Synchronized
    private fun mainHandler(): Handler? {
      if (handler == null) {
        // Created lazily once under the companion lock; returns null if there is no main looper.
        handler = Handler(Looper.getMainLooper() ?: return null)
      }
      return handler
    }

    private fun publish() {
      // Takes a snapshot so that reflection runs outside the lock.
      val targets = synchronized(runtimes) { runtimes.keys.toList() }
      val config = JSONArray(hidden()).toString()
      for (runtime in targets) {
        try {
          val getter = runtime.javaClass.getMethod("getTalosRuntimeContext")
          val context = getter.invoke(runtime) ?: continue
          val emitters: MutableList<Method> = ArrayList()
          for (it in context.javaClass.methods) {
            if (it.returnType == Void.TYPE &&
              it.parameterTypes.contentEquals(
                arrayOf(String::class.java, Any::class.java),
              )
            ) {
              emitters.add(it)
            }
          }
          // A runtime is skipped when no context method or more than one has the void (String,
          // Object) signature; any throw is swallowed per runtime, so the others are still
          // published.
          val emit = emitters.singleOrNull() ?: continue
          emit.isAccessible = true
          emit.invoke(context, EVENT, config)
        } catch (e: Throwable) {
        }
      }
    }

    /** 非单次结构变化忽略；类型来自原样寻址版编译产物，版本不一致时宁可不改。 */
    @JvmStatic
    fun script(source: String, hidden: List<String>): String {
      // Makes repeated patching a no-op.
      if (source.contains(BIND)) {
        return source
      }
      val model = "processCardList:function("
      val server = "processServerData:function("
      // Both markers must appear exactly once, otherwise the source is returned unchanged.
      if (source.indexOf(model) < 0 ||
        source.indexOf(model) != source.lastIndexOf(model) ||
        source.indexOf(server) < 0 ||
        source.indexOf(server) != source.lastIndexOf(server)
      ) {
        return source
      }
      val end = source.indexOf(model)
      // initData is searched backward from processCardList, then created and detached forward; the
      // check below requires init < created < detached < end.
      val init = source.lastIndexOf("initData:function(", end)
      val created = source.indexOf("created:function(){", init)
      val detached = source.indexOf("detached:function(){", created)
      if (init < 0 || created <= init || created >= end || detached <= created || detached >= end) {
        return source
      }
      val textLoop = "s-for=\"cardName in cardList\""
      val compiledLoop = "for:{item:\"cardName\",value:{type:4,paths:[{type:1,value:\"cardList\"}]}}"
      val loop: String
      when {
        source.contains(textLoop) -> loop = textLoop
        source.contains(compiledLoop) -> loop = compiledLoop
        else -> return source
      }
      if (source.indexOf(loop) != source.lastIndexOf(loop)) {
        return source
      }
      val destroyMount = "this.__nkMineDispose237&&this.__nkMineDispose237();"
      // 20 is the length of "detached:function(){" and 19 is that of "created:function(){".
      // Detached is patched first because it lies later, so the created offset stays valid.
      var result = source.substring(0, detached + 20) +
        destroyMount + source.substring(detached + 20)
      val bindMount = "$BIND(this);"
      result = result.substring(0, created + 19) +
        bindMount + result.substring(created + 19)
      // For example, it yields s-for="cardName in __nkMineCards237".
      result = result.replace(loop, loop.replace("cardList", FIELD))
      // Uniqueness is checked in source but replaced in result; if no form matches exactly once,
      // the sign button stays unchanged.
      when {
        source.indexOf(SIGN_ATTR_ESCAPED) >= 0 &&
          source.indexOf(SIGN_ATTR_ESCAPED) == source.lastIndexOf(SIGN_ATTR_ESCAPED) ->
          result = result.replace(
            SIGN_ATTR_ESCAPED,
            "isShowNewSignBtn=\"{{$SIGN_FIELD && phoneInfo.gk !== \\'0\\' && isCarPlay !== 1}}\"",
          )
        source.indexOf(SIGN_ATTR_PLAIN) >= 0 &&
          source.indexOf(SIGN_ATTR_PLAIN) == source.lastIndexOf(SIGN_ATTR_PLAIN) ->
          result = result.replace(
            SIGN_ATTR_PLAIN,
            "isShowNewSignBtn=\"{{$SIGN_FIELD && phoneInfo.gk !== '0' && isCarPlay !== 1}}\"",
          )
        // Places a path to SIGN_FIELD as the first operand and nests the original two-part
        // expression as the second.
        source.indexOf(SIGN_AST) >= 0 && source.indexOf(SIGN_AST) == source.lastIndexOf(SIGN_AST) ->
          result = result.replace(
            SIGN_AST,
            "{name:\"isShowNewSignBtn\",expr:{type:8,operator:76,segs:" +
              "[{type:4,paths:[{type:1,value:\"$SIGN_FIELD\"}]}," +
              "{type:8,operator:76,segs:[{type:8,operator:155,segs:[{type:4,paths:[{type:1,value:" +
              "\"phoneInfo\"},{type:1,value:\"gk\"}]},{type:1,value:\"0\"}]}," +
              "{type:8,operator:155,segs:[{type:4,paths:[{type:1,value:" +
              "\"isCarPlay\"}]},{type:2,value:1}]}]}]}}",
          )
      }
      // The binder starts with C set to the hidden argument and skips already-bound pages or pages
      // lacking data, TalosEmitter or watch. apply sets SIGN_FIELD false only when 'sign' is
      // hidden and stores cardList minus C. change accepts a JSON string or an array of strings
      // and ignores anything else.
      val js = "var $BIND=(function(){var C=" + JSONArray(hidden) + ";return function(p){try{if(p.__nkMineBound237)return;var " +
        "d=p.data,b=p.\$app&&p.\$app.TalosEmitter;if(!d||!b||typeof p.watch!=='function')" +
        "return;function apply(){d.set('$SIGN_FIELD',C.indexOf('sign')<0);var a=d.get('cardList');" +
        "if(!Array.isArray(a))return;d.set('$FIELD',a.filter(function(v){return C.indexOf(v)<0;}));}" +
        "function change(v){try{var c=typeof v==='string'?JSON.parse(v):v;if(!Array.isArray(c)||!c.every(" +
        "function(x){return typeof x==='string';}))return;C=c;apply();}catch(e){}}" +
        "b.on('$EVENT',change);p.watch('cardList',apply);p.__nkMineBound237=1;" +
        "p.__nkMineDispose237=function(){try{b.off('$EVENT',change);}catch(e){}};apply();}catch(e){}};})();\n;\n"

      // Prepending defines the binder before the created hook calls it.
      return js + result
    }
  }
}
