/*
 * Holds one mutable pair of boxed Long timestamps, the current time and the time 24 hours earlier,
 * set through the constructor or setters. toString prints both values, and either may be null.
 */
package com.solmero.consia.battery.app.benefit.impl;

public class AppStartEndTime {
        
        private Long timeNow;
        private Long time24HrsAgo;
        
        
        /**
         * Stores the arguments as given, with no check that time24HrsAgo is earlier than timeNow.
         */
        public AppStartEndTime(Long timeNow, Long time24HrsAgo){
            this.timeNow = timeNow;
            this.time24HrsAgo = time24HrsAgo;
                
        }

        public Long getTimeNow() {
            return timeNow;
        }

        public void setTimeNow(Long timeNow) {
            this.timeNow = timeNow;
        }

        public Long getTime24HrsAgo() {
            return time24HrsAgo;
        }

        public void setTime24HrsAgo(Long time24HrsAgo) {
            this.time24HrsAgo = time24HrsAgo;
        }

        @Override
        public String toString() {
            return "AppStartEndTime [timeNow=" + timeNow + ", time24HrsAgo="
                    + time24HrsAgo + "]";
        }

        
        
        
 }
