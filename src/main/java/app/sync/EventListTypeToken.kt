package app.sync

import com.google.gson.reflect.TypeToken
import tracking.TrackingHit

// Captures the generic list type for Gson deserialization.
class EventListTypeToken : TypeToken<List<TrackingHit>>()
