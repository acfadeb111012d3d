/*
 * Runs a foreground VPN service that fetches a time-limited profile from the backend and then
 * brings up either a WireGuard tunnel through GoBackend or an OpenVPN session on a native thread.
 * onStartCommand accepts one connect per service lifetime. Its setup coroutine fetches the
 * profile, sets the lease deadline, starts the lease checks and picks the engine by protocol. A
 * renewal loop moves leaseDeadline forward while a one-second watchdog ends the session once it
 * passes. Every teardown path goes through finish, which the closing flag runs only once; the
 * native engine calls back through nativeProtect, nativeBuilder and nativeEvent.
 */
package com.obreza.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationCompat

import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config

import java.io.ByteArrayInputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import retrofit2.HttpException

class ManagedVpnService : VpnService() {
    /**
     * Coroutines run on the main thread. SupervisorJob keeps one child's failure from cancelling
     * its siblings, and only finish cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set once by finish. Status updates, engine startup and the loops all check it, so nothing
     * restarts or overwrites state after teardown begins.
     */
    private val closing = AtomicBoolean(false)
    /**
     * Serializes GoBackend setState and getStatistics across setup, handshake polling and
     * teardown.
     */
    private val engineLock = Mutex()
    private var mac = ""
    private var key = ""
    private var profile = ""
    private var connection = ""
    /**
     * elapsedRealtime milliseconds. The renewal loop writes it and the watchdog reads it; it stays
     * 0 until a profile arrives.
     */
    @Volatile private var leaseDeadline = 0L
    private var started = false
    private var backend: GoBackend? = null
    /**
     * Native OpenVPN handle, where 0 means none. The native thread clears it and main or IO code
     * reads it, so it is volatile.
     */
    @Volatile private var handle = 0L
    private var nativeThread: Thread? = null
    private var builder: Builder? = null
    private var hasAddress = false
    private var hasV6 = false
    private var hasDns = false
    private var finalMessage = "Disconnected"
    /**
     * Id 1207 is shared with status, so each update replaces this notification. On O and later the
     * channel must exist before startForeground uses it.
     */
    override fun onCreate() { super.onCreate(); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) (getSystemService(NotificationManager::class.java))?.createNotificationChannel(NotificationChannel("provider_vpn","Provider VPN",NotificationManager.IMPORTANCE_LOW)); startForeground(1207, notification("Connecting to provider VPN")) }
    /**
     * Tapping opens MainActivity. The Disconnect action sends the "disconnect" action back to this
     * service, and onStartCommand handles it first.
     */
    private fun notification(text:String):Notification { val open=PendingIntent.getActivity(this,0,Intent(this,MainActivity::class.java),PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT); val stop=PendingIntent.getService(this,1,Intent(this,ManagedVpnService::class.java).setAction("disconnect"),PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT); return NotificationCompat.Builder(this,"provider_vpn").setSmallIcon(android.R.drawable.stat_sys_warning).setContentTitle("Norvel VPN").setContentText(text).setOngoing(true).setContentIntent(open).addAction(0,"Disconnect",stop).build() }
    /**
     * Does nothing once closing is set, so late engine updates cannot replace the Disconnecting or
     * final state published by finish.
     */
    private fun status(text:String,connected:Boolean=false){ if(closing.get()) return; ManagedVpn.state=VpnUiState(true,connected,profile,text); (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(1207,notification(text)) }
    /**
     * The order matters. Disconnect is honoured even after start, a repeated connect is ignored,
     * and any other action ends the service. Missing extras become empty strings.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int { if(intent?.action=="disconnect"){finish("Disconnected"); return START_NOT_STICKY}; if(started) return START_NOT_STICKY; if(intent?.action!="connect"){finish("Disconnected"); return START_NOT_STICKY}; started=true; mac=intent.getStringExtra("mac").orEmpty(); key=intent.getStringExtra("key").orEmpty(); profile=intent.getStringExtra("profile").orEmpty()
        // stage records which step failed for diagnostics. A non-null prepare result means the
        // user has not granted VPN consent. The deadline counts from the request time, not the
        // reply time. For example, a request at 100000 ms with leaseSeconds 60 gives 160000, even
        // if the reply lands at 103000.
        scope.launch { var stage="permission"; try { if(prepare(this@ManagedVpnService)!=null) throw IllegalStateException("VPN permission required"); stage="profile"; val request=SystemClock.elapsedRealtime(); val reply=withTimeout(15_000){RetrofitClient.instance.vpn(VpnRequest(mac,key,"connect",profile))}; val data=reply.data?: throw IllegalStateException("VPN access unavailable"); if(!reply.success||data.config.isNullOrBlank()||data.leaseSeconds<=0) throw IllegalStateException("VPN profile unavailable"); connection=data.connectionId; leaseDeadline=request+data.leaseSeconds*1000L; if(closing.get()||SystemClock.elapsedRealtime()>=leaseDeadline){finish("VPN permission expired"); return@launch}; startLeaseChecks(); stage="engine"; when(data.protocol){"wireguard"->startWireGuard(data);"openvpn"->startOpenVpn(data);else->finish("Unsupported VPN protocol")}
        } catch(e: TimeoutCancellationException){finish("VPN configuration request timed out. Please try again.")}
        catch(e:CancellationException){throw e}
        catch(e:Throwable){AppDiagnostics.record("VPN_ERROR","error","VPN setup failed",e,mapOf("stage" to stage)); Log.w("ProviderVpn","Setup failed at $stage: ${e.javaClass.simpleName}");finish("VPN connection failed. Check the provider configuration and permission.")} }
        // The system will not restart the service after killing it, so a new connect intent is
        // needed.
        return START_NOT_STICKY
    }
    /**
     * The watchdog checks the deadline every second. Every 25 s the renewal loop asks for more
     * time, reports whether the tunnel is connected, and dates the new deadline from before the
     * request. A 401 or 403 ends the session. Other failures, including a timeout while the loop
     * is still active, wait for the next cycle, so the watchdog ends things only if renewals keep
     * failing until the lease runs out.
     */
    private fun startLeaseChecks(){ scope.launch { while(isActive && !closing.get()){ delay(1_000); if(SystemClock.elapsedRealtime()>=leaseDeadline) finish("VPN permission could not be renewed") } }; scope.launch { while(isActive && !closing.get()){ delay(25_000); val now=SystemClock.elapsedRealtime(); try { val reply=withTimeout(10_000){RetrofitClient.instance.vpn(VpnRequest(mac,key,"renew",profile,connection,ManagedVpn.state.connected))}; val data=reply.data; if(reply.success&&data!=null&&data.leaseSeconds>0) leaseDeadline=now+data.leaseSeconds*1000L else {finish("VPN access is no longer allowed"); return@launch} } catch(e: HttpException){ if(e.code()==401||e.code()==403){finish("VPN access is no longer allowed"); return@launch} } catch(e: CancellationException){ if(!isActive) throw e } catch(e: Exception){ /* retried on the next cycle */ } } } }
    /**
     * create runs before the thread starts so finish can reach the handle. run blocks until the
     * session ends. The finally block always zeroes the handle before destroying it, then posts finish
     * unless the service is already closing, so the engine exiting ends the service.
     */
    private fun startOpenVpn(data: VpnConnection){ handle=NativeOpenVpn.create(this); val thread=Thread({ try{ if(!closing.get()) NativeOpenVpn.run(handle,data.config.orEmpty(),data.username.orEmpty(),data.password.orEmpty(),data.privateKeyPassword.orEmpty()) } finally { val local=handle; handle=0L; if(local!=0L) NativeOpenVpn.destroy(local); main.post{ if(!closing.get()) finish("VPN disconnected") } } },"provider-openvpn"); thread.start(); nativeThread=thread }
    /**
     * The parsed config must have exactly one peer, no per-app rules, an IPv4 allowed IP with mask
     * 0 and at least one DNS server. A failed require is reported as an engine-stage failure.
     * Every 2 s the loop then takes the newest handshake across peers, which counts as connected
     * if it is under 180 s old by wall clock. With no handshake 35 s after start, the session
     * ends.
     */
    private suspend fun startWireGuard(data: VpnConnection){ withContext(Dispatchers.IO){engineLock.withLock { if(closing.get())return@withLock; val config=Config.parse(ByteArrayInputStream(data.config.orEmpty().toByteArray(Charsets.UTF_8))); require(config.peers.size==1 && config.`interface`.excludedApplications.isEmpty() && config.`interface`.includedApplications.isEmpty()); require(config.peers.single().allowedIps.any{it.mask==0&&it.address.address.size==4}); require(config.`interface`.dnsServers.isNotEmpty()); backend=GoBackend(applicationContext); backend!!.setState(tunnel,Tunnel.State.UP,config) } }; if(closing.get())return; status("Waiting for provider handshake"); val connectStarted=SystemClock.elapsedRealtime(); scope.launch { while(isActive&&!closing.get()){ delay(2_000); val handshake=withContext(Dispatchers.IO){engineLock.withLock { backend?.getStatistics(tunnel)?.let{stats->stats.peers().maxOfOrNull{stats.peer(it)?.latestHandshakeEpochMillis()?:0L}?:0L}?:0L} }; val connected=handshake>0&&System.currentTimeMillis()-handshake<180_000; if(!connected&&SystemClock.elapsedRealtime()-connectStarted>35_000){finish("VPN provider did not complete the handshake");return@launch}; status(if(connected)"Connected directly to VPN provider" else "Waiting for provider handshake",connected); if(!isActive||closing.get())return@launch } } }
    /**
     * A DOWN reported by the backend ends the session on the main thread. The DOWN that finish
     * requests comes after closing is set, so it does not recurse.
     */
    private val tunnel=object:Tunnel{ override fun getName()="QuentaProvider"; override fun onStateChange(newState:Tunnel.State){ if(newState==Tunnel.State.DOWN&&!closing.get()) main.post{finish("VPN disconnected")} } }
    /**
     * Lets the native engine keep its own sockets out of the tunnel.
     */
    fun nativeProtect(fd:Int)=protect(fd)
    // Called by the native OpenVPN engine: 0 new builder, 1 address, 2 route, 3 DNS server, 4 MTU, 5 establish, 6 reset.
    @Synchronized fun nativeBuilder(operation:Int,value:String,number:Int):Int{ if(closing.get()) return if(operation==5)-1 else 0; return try{ when(operation){0->{builder=Builder().setSession("Quenta provider VPN");hasAddress=false;hasV6=false;hasDns=false};1->{builder?.addAddress(value,number);hasAddress=true;if(value.contains(':'))hasV6=true};2->builder?.addRoute(value,number);3->{builder?.addDnsServer(value);hasDns=true};4->builder?.setMtu(number.coerceIn(1280,9000));5->{val local=builder?:return -1; if(!hasAddress)return -1; local.addRoute("0.0.0.0",0); local.addRoute("::",0); if(!hasV6)local.addAddress("fd6b:616c:6b69::2",128); if(!hasDns)local.addDnsServer("1.1.1.1"); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)local.setMetered(false); return local.establish()?.detachFd()?:-1};6->builder=null;else->return 0}; 1 } catch(e:Exception){ if(operation==5)-1 else 0 } }
    /**
     * Called from the native thread and posted to main, so status and finish always run there.
     * Events not listed are only logged.
     */
    fun nativeEvent(event:String,detail:String){ main.post{ if(closing.get())return@post; Log.i("ProviderVpn","OpenVPN event: $event"); when(event){"CONNECTED"->status("Connected directly to VPN provider",true);"RECONNECTING","CONNECTING","WAIT","RESOLVE"->status("Connecting to VPN provider");"AUTH_FAILED"->finish("VPN provider rejected access. Check credentials or device limits.");"CERT_VERIFY_FAIL","TLS_VERSION_MIN"->finish("VPN server certificate or TLS verification failed.");"TUN_SETUP_FAILED"->finish("Android could not create the VPN connection.");"CONNECTION_TIMEOUT"->finish("VPN provider connection timed out.");"ERROR","DISCONNECTED"->finish("VPN disconnected. Check provider access and configuration.")} } }
    /**
     * The compare-and-set makes this run once, and finalMessage is kept so a later onDestroy
     * cannot replace it. A fresh IO scope is used because this scope is cancelled. Under the lock,
     * teardown waits for any in-flight WireGuard start before bringing the tunnel down. It then
     * repeats stop plus a 500 ms join until the native thread exits, publishes the final state,
     * stops the service, and reports the disconnect if a connection id exists.
     */
    private fun finish(message:String){ if(!closing.compareAndSet(false,true)) return; finalMessage=message; scope.cancel(); ManagedVpn.state=VpnUiState(true,false,profile,"Disconnecting"); handle.takeIf{it!=0L}?.let{runCatching{NativeOpenVpn.stop(it)}}; CoroutineScope(Dispatchers.IO).launch { engineLock.withLock { runCatching{backend?.setState(tunnel,Tunnel.State.DOWN,null)} }; while(nativeThread?.isAlive==true){ handle.takeIf{it!=0L}?.let{runCatching{NativeOpenVpn.stop(it)}}; nativeThread?.join(500) }; main.post{ManagedVpn.state=VpnUiState(false,false,"",finalMessage); stopForeground(true); stopSelf()}; if(connection.isNotBlank()) runCatching{ withTimeout(5_000){RetrofitClient.instance.vpn(VpnRequest(mac,key,"disconnect",profile,connection))} } } }
    /**
     * Fires when the system withdraws the VPN, for example when another VPN takes over.
     */
    override fun onRevoke(){ finish("VPN permission revoked"); super.onRevoke() }
    /**
     * finish does nothing if teardown already began. stopForeground is called here as well because
     * finish only removes the notification later, from its posted task.
     */
    override fun onDestroy(){ finish("Disconnected"); stopForeground(true); super.onDestroy() }
}
