package at.ralravex.handycubes.utils

import android.content.Context
import android.util.Log
import at.ralravex.handycubes.BaseObject
import at.ralravex.handycubes.getDatabase
import at.ralravex.handycubes.base.RemoteLog
import at.ralravex.handycubes.base.Session
import at.ralravex.handycubes.contact.PhoneCallObjekt
import at.ralravex.handycubes.statusReport.StatusReportEntry
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select

/**
 * SyncQue speichert alle Objekte, die in der Warteschlange stehen um evtl. am Server gesynct zu werden.
 * Das Ganze funktioniert mit einem Timer. In regelmäßigen Abständen wird neu nach Aufgaben gesucht
 * und je nach Status gehandelt
 */

class SyncQue(val ctx: Context) : ArrayList<BaseObject>()
{
    //region Daten
    val syncTypes = listOf("RalraVex.Data.Tms.StatusReportEntry",
        "RalraVex.Data.Crm.PhoneCall")
    /**
     * Fires first right away (delay 0), then every 30 seconds, on the Timer's own thread.
     */
    var timer = Timer()
    val WAITFORSYNC = 2   //Wait for Insert
    val QUEUED = 3        //In Queue for Smart-Device(Trigger to Task-Starter)
    val EXECUTE = 4       //Task is in Running
    val PARTLY = 5        //Sync was partly successfull
    val FINISHED = 6      //All was done
    val mutex: Mutex
    //endregion

    //region Konstrutoren(Init-Methoden)
    //Timer erzeugt und gleich anwerfen
    init {
        // Assigned before the timer is scheduled, because the first run starts at once and locks
        // this mutex.
        mutex = Mutex()
        timer.schedule(object : TimerTask(){
            override fun run(){
                //nur machen wenn eingeloggt
                if(Session.user.length > 0) {
                    // The timer thread does not wait; withLock queues later ticks, so a slow pass
                    // never overlaps the next one.
                    GlobalScope.async {

                        //Block Mutex, that must be finished before new one will start
                        mutex.withLock{
                            //First look for new Tasks
                            seekNewTask()
                            //Let Timer run Objects
                            runTasks()
                            //clear out finished or failed Tasks
                            clearList()
                        }
                    }
                }
            }
        }, 0, 30 * 1000)
    }
    //endregion

    //region Methoden
    /**
     * find new Object since last Run
     */
    private fun seekNewTask()
    {
           // Errors are only logged; the next tick tries again.
           try{
               //Get Objects on first Run from Database
               if(this.isEmpty()) {
                   // Only when the list is empty: reloads rows left QUEUED in the database, since
                   // the pass below only picks up WAITFORSYNC. This must run first, because that
                   // pass fills the list.
                   for (type in syncTypes) {
                       val list = ctx.getDatabase().use {
                           select("BASEOBJECT").whereArgs("Type='$type' and Sync=$QUEUED").exec { parseList(classParser<BaseObject>()) }
                       }
                       //read complete List at once
                       if (!list.isEmpty()) {
                           for (obj in list) {
                               add(obj)
                           }
                       }
                   }
               }
               //Add new Entries to List
               for (type in syncTypes){
                   val list = ctx.getDatabase().use {
                           select("BASEOBJECT").whereArgs("Type='$type' and Sync=$WAITFORSYNC").exec { parseList(classParser<BaseObject>()) }
                   }
                   if(!list.isEmpty()){
                       for(obj in list){
                           // Marked QUEUED in the database before adding, so the next tick does
                           // not select and add it again.
                           obj.setSyncStatus(ctx, QUEUED)
                           this.add(obj)
                       }
                   }
               }
        }   
        catch(e: Exception){
            RemoteLog.error(ctx,"SyncQue.seekNewTask", "Error while adding new Objects", e)
        }
    }

    /**
     * go through the list and start all queued Tasks
     */
    private fun runTasks()
    {
        try {
            for (bo in this) {
                // EXECUTE entries are skipped, so each sync is started only once.
                if (bo.sync == QUEUED) {
                    for (st in syncTypes) {
                        if (bo.type.equals(st, true)) {
                            // Set before the call, so the entry counts as started even if the sync
                            // throws.
                            bo.setSyncStatus(ctx, EXECUTE)
                            //Chose right Methode
                            when (st) {
                                "RalraVex.Data.Tms.StatusReportEntry" -> StatusReportEntry.sync(ctx,bo.refID)
                                "RalraVex.Data.Crm.PhoneCall" ->  {
                                    Log.e("PhoneCall","Sync")
                                    PhoneCallObjekt.sync(ctx,bo.refID)

                                }
                            }

                        }
                    }
                }
            }
        }
        catch(e: Exception){
            RemoteLog.error(ctx,"SyncQue.runTasks", "Error starting Task", e)
        }
    }

    /**
     * removes finished and failed Tasks and gives them back a new Sync status
     */
    private fun clearList(){
        var temp = ArrayList<BaseObject>()
        try {
            for (it in this) {
                // The sync status is re-read before checking it.
                it.loadByRefID(ctx)
                //Remove from List and give Object back its Sync status
                if (it.sync == FINISHED) {
                    // FINISHED leaves the queue with status 0. PARTLY entries stay in the list and
                    // are not started again.
                    it.setSyncStatus(ctx, 0)
                    temp.add(it)
                }
                if (it.sync == FAILED) {
                    // FAILED goes back to 2 (WAITFORSYNC), so seekNewTask queues it again on the
                    // next tick.
                    it.setSyncStatus(ctx, WAITFORSYNC)
                    temp.add(it)
                }
            }
            //single delete
            for (it in temp) {
                this.remove(it)
            }

            //clear out the list
            temp.clear()
        }
        catch (e: Exception)
        {
            RemoteLog.error(ctx,"SyncQue.clearList", "can't remove from list", e)
        }
    }
    //endregion

    companion object {
        val WAITFORSYNC   = 2   //Wait for Insert
        val QUEUED        = 3        //In Queue for Smart-Device(Trigger to Task-Starter)
        val EXECUTE       = 4       //Task is in Running
        val PARTLY        = 5        //Sync was partly successfull
        val FINISHED      = 6      //All was done
        val FAILED        = 7       //Sync failed
    }
}
